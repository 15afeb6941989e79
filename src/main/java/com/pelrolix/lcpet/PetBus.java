/*
 * Holds one static volatile flag that MainActivity reads for its status.
 */
package com.pelrolix.lcpet;

/** 主界面与服务之间共享的运行状态。 */
public final class PetBus {

    private PetBus() {}

    public static volatile boolean running = false;
}
