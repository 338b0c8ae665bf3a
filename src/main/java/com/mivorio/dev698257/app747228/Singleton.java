package com.mivorio.dev698257.app747228;

/**
 * Holds a reference
 */
public final class Singleton {

    private Singleton() {}

    /**
     * The instance is created when Holder is first initialized, not with Singleton.
     */
    static final class Holder {
        public static final Singleton instance = new Singleton();
	}
}
