public final class FeatureFlags {

    /**
     * This is final and set once in the static block, so every read sees true.
     */
    public static final boolean enabled;
    
    static {
    	
    	// Always switched on
        enabled = true;
    }
}
