package cyou.rimuru.rimulib.mc1211.client.cinematic;

/**
 * Corrects a cutscene's pose before it is applied, in place of the default block clip.
 */
public interface CameraRig {

    /** The pose the shot wanted, adjusted; {@code time} is the cutscene's time in ticks. */
    CameraPose correct(Cutscene cutscene, CameraPose wanted, float time, float partial);

}
