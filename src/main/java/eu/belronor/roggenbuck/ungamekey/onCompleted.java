package eu.belronor.roggenbuck.ungamekey;

/**
 * SearchActivity parses result by site and appends addlink to every link.
 */
public interface onCompleted {
    public void onNetworkTaskCompleted(String result, String site, String addlink);
}
