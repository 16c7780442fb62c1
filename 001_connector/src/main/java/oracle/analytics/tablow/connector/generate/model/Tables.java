package oracle.analytics.tablow.connector.generate.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The views of an analytic view's data source: its star (fact) views, then the views of its
 * hierarchies.
 */
public class Tables {
    private final List<Table> starViews = new ArrayList<>();
    private final List<Table> hierarchyViews = new ArrayList<>();

    public List<Table> getStarViews() {
        return starViews;
    }

    public List<Table> getHierarchyViews() {
        return hierarchyViews;
    }

    /** The star views, then the hierarchy views. */
    public List<Table> getAllViews() {
        List<Table> all = new ArrayList<>(starViews);
        all.addAll(hierarchyViews);
        return all;
    }
}
