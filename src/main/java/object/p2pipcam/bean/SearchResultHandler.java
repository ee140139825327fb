package object.p2pipcam.bean;

/**
 * Receives each camera found by a search of the local network.
 */
public interface SearchResultHandler {
    void setSearchResultData(int index, String name, String mac, String did, String ip, int port, int deviceType);
}
