package com.valbebex.core.hema.protect;

/**
 * 资源ID类（本包无资源）
 */
public final class R {
    private R() {}
}
