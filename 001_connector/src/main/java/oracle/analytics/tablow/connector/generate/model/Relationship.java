package oracle.analytics.tablow.connector.generate.model;

/**
 * Two views joined on equal columns: each end named by its view's object id, each column by its
 * alias.
 */
public class Relationship {
    private final String firstTable;
    private final String firstColumn;
    private final String secondTable;
    private final String secondColumn;

    public Relationship(String firstTable, String firstColumn, String secondTable, String secondColumn) {
        this.firstTable = firstTable;
        this.firstColumn = firstColumn;
        this.secondTable = secondTable;
        this.secondColumn = secondColumn;
    }

    public String getFirstTable() {
        return firstTable;
    }

    public String getFirstColumn() {
        return firstColumn;
    }

    public String getSecondTable() {
        return secondTable;
    }

    public String getSecondColumn() {
        return secondColumn;
    }
}
