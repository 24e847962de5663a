/**
 * Keeps running totals for sprite building and prints them, with derived overheads, through
 * printStats, which prints only while debugEnabled is true, and the static block sets it to false.
 */
public final class SpriteBuildStats {

    public static final boolean debugFlagA = false;
    public static final boolean debugFlagB = false;
    
    public static final boolean debugEnabled;
    
    private static int totalArea;
    private static int totalSize;
    private static long memoryUsed;
    private static int imageCount;

    static {
        debugEnabled = false;
        
        totalArea = 0;
        totalSize = 0;
        memoryUsed = 0;
        imageCount = 0;
    }

    public static void printStats() {

        if (debugEnabled) {

            // Calculate memory used
            memoryUsed -= Runtime.getRuntime().freeMemory();

            // Print list
            System.out.println("SPRITE BUILD -> area     = " + totalArea + " pixels");
            System.out.println("SPRITE BUILD -> size     = " + totalSize + " bytes");
            System.out.println("SPRITE BUILD -> mem used = " + memoryUsed + " bytes");
            System.out.println("SPRITE BUILD -> images = " + imageCount);

            // Overhead is memory used minus image bytes, so 5000 bytes used with a size of 4000
            // gives 1000.
            System.out.println("SPRITE BUILD -> total overhead = " + (memoryUsed - totalSize) + " bytes");
            // Integer division by imageCount, so with zero images this throws ArithmeticException.
            System.out.println("SPRITE BUILD -> image overhead = " + ((memoryUsed - totalSize) / imageCount) + " bytes");
        }
    }
}
