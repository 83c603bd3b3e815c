// Stand-in for the Ixsadex Fusion platform (Anda crawler).
package crawler.common;

public class ComponentInitException extends Exception {
}
