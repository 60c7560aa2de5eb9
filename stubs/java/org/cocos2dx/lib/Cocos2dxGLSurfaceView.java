/*
 * Stand-in for the cocos2d-x engine's GL view: a plain GLSurfaceView that only records the EGL
 * configuration asked for; no renderer is set, since the engine draws nothing here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * All six sizes are ignored; GLSurfaceView's own version would install a chooser matching
     * them.
     */
    @Override
    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        // no GL context is created here
    }
}
