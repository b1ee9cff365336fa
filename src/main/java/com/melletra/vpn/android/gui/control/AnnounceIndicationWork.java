package com.melletra.vpn.android.gui.control;

/**
 * Class: AnnounceIndication This class is designed to (from the background
 * thread) ask MasterControl for an indication view update.
 */

public class AnnounceIndicationWork implements Work {

    /**
     * Constructor.
     */
    public AnnounceIndicationWork() {
    }

    /**
     * Runs on the worker thread; only code 1002 is passed to MasterControl, with every other
     * argument null.
     */
    @Override
    public void performWork() {
        MasterControl.getInstance().requestViewUpdate(null,
                1002, null, null);
    }

}
