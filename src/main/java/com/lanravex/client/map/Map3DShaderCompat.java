/*
 * Acts as an optional bridge to the Iris shader mod, reached only through reflection so the code
 * loads without it. initialize assigns the given pipelines to Iris's translucent entity program
 * and keeps the API handle and method for isRenderingShadowPass. Without Iris, or if any step
 * fails, isRenderingShadowPass returns false.
 */
package com.lanravex.client.map;

import com.lanravex.Maps3D;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.reflect.Method;

final class Map3DShaderCompat {
    private static Object irisApi;
    private static Method isRenderingShadowPass;

    private Map3DShaderCompat() {
    }

    static void initialize(RenderPipeline... pipelines) {
        try {
            Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Class<?> irisProgramClass = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            Method getInstance = irisApiClass.getMethod("getInstance");
            Object apiInstance = getInstance.invoke(null);
            Method assignPipeline = irisApiClass.getMethod(
                    "assignPipeline",
                    RenderPipeline.class,
                    irisProgramClass
            );
            // Raw cast so Enum.valueOf accepts a class known only at run time.
            Enum<?> translucentProgram = Enum.valueOf(
                    (Class<? extends Enum>) irisProgramClass,
                    "ENTITIES_TRANSLUCENT"
            );
            for (RenderPipeline pipeline : pipelines) {
                assignPipeline.invoke(apiInstance, pipeline, translucentProgram);
            }
            // Stored only after every pipeline was assigned, so a failure partway leaves
            // shadow-pass detection off.
            irisApi = apiInstance;
            isRenderingShadowPass = irisApiClass.getMethod("isRenderingShadowPass");
            Maps3D.LOGGER.info("Enabled Iris shader compatibility for 3D map meshes.");
        } catch (ClassNotFoundException ignored) {
            // Iris is not installed.
        } catch (Throwable throwable) {
            Maps3D.LOGGER.warn(
                    "Iris is installed, but its render-pipeline compatibility API could not be initialized. "
                            + "3D maps may not render correctly with shaders.",
                    throwable
            );
        }
    }

    static boolean isRenderingShadowPass() {
        if (irisApi == null || isRenderingShadowPass == null) {
            return false;
        }
        try {
            return (boolean) isRenderingShadowPass.invoke(irisApi);
        } catch (Throwable throwable) {
            // A failing call counts as not in the shadow pass, so maps are still queued.
            return false;
        }
    }
}
