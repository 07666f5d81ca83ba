/*
 * Adjusts a cutscene's computed shot pose each frame, in place of the director's block clipping.
 */
package cyou.rimuru.rimulib.mc1201.client.cinematic;

public interface CameraRig {

    CameraPose correct(Cutscene cut, CameraPose shot, float gameTime, float partial);
}
