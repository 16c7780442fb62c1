package oracle.analytics.tablow.connector.generate.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A view of the data source: its name, its object id in the data source, its columns, and its
 * drill paths (name → column aliases, top level first).
 */
public class Table {
    private final String viewName;
    private final String viewGUID;
    private final List<ColumnMetadata> columns = new ArrayList<>();
    private final Map<String, ArrayList<String>> drills = new LinkedHashMap<>();

    public Table(String viewName, String viewGUID) {
        this.viewName = viewName;
        this.viewGUID = viewGUID;
    }

    public String getViewName() {
        return viewName;
    }

    public String getViewGUID() {
        return viewGUID;
    }

    public List<ColumnMetadata> getColumns() {
        return columns;
    }

    public Map<String, ArrayList<String>> getDrills() {
        return drills;
    }
}
