package com.lanravex.map;

/**
 * Per-placement settings stored directly on an item-frame entity.
 */
public interface FramedMapSettings {
    boolean DEFAULT_RENDERING_3D = true;
    int DEFAULT_START_Y = 48;
    /**
     * The range is inclusive at both ends; handleUpdate rejects anything outside it.
     */
    int MIN_START_Y = -64;
    int MAX_START_Y = 256;

    boolean maps3d$isRendering3D();

    int maps3d$getStartY();

    /** Placement nonce identifying this frame; zero is never accepted for settings updates. */
    long maps3d$getPlacementNonce();

    boolean maps3d$isConfigurable();

    void maps3d$setRendering3D(boolean rendering3D);

    void maps3d$setStartY(int startY);

    void maps3d$setPlacementNonce(long placementNonce);
}
