/*
 * Accumulates, for one table row, the change operations seen across notifications in arrival
 * order. ChangeCapture groups notifications by Row, tests for DELETE and sends the operation names
 * to clients.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.dcn.RowChangeDescription;

class RowChangeDetail{

    private final Row row;
    /**
     * Keeps duplicates; order is arrival order.
     */
    private final ArrayList<RowChangeDescription.RowOperation> changeSequence;
    private JsonObject changeData;

    RowChangeDetail(Row row){
        this.row = row;
        this.changeSequence = new ArrayList<>();
    }

    public Row getRow() {
        return this.row;
    }

    public RowChangeDetail enqueueOperation(RowChangeDescription.RowOperation operation){
        this.changeSequence.add(operation);
        return this;
    }

    boolean hasOperation(RowChangeDescription.RowOperation operation){
        return this.changeSequence.contains(operation);
    }
    /**
     * Converts each operation with toString into an immutable list, so callers can't change the
     * stored sequence.
     */
    public List<String> getOperations(){
        ArrayList<String> operations = new ArrayList<>();
        for(RowChangeDescription.RowOperation op : this.changeSequence){
            operations.add(op.toString());
        }
        return List.copyOf(operations);
    }

    public void setChangeData(JsonObject changeData){
        this.changeData = changeData;
    }

    public JsonObject getChangeData(){
        return this.changeData;
    }

    public static class Row{
        private final String rowId;
        private final String tableName;

        public Row(String rowId, String tableName) {
            this.rowId = rowId;
            this.tableName = tableName;
        }

        public String getRowId(){
            return this.rowId;
        }
        public String getTableName(){
            return this.tableName;
        }

        @Override
        public String toString() {
            return "[tableName=%s,rowId=%s]".formatted(tableName, rowId);
        }

        /**
         * Two rows are equal when their toString forms match, that is, same table name and rowid.
         * For example, two Row("r1", "T") instances both render as [tableName=T,rowId=r1] and land
         * on the same map key. hashCode uses the same string, keeping it consistent with equals.
         */
        @Override
        public boolean equals(Object row) {
            if(this == row){
                return true;
            }
            return row instanceof Row && row.toString().equals(this.toString());
        }
        @Override
        public int hashCode(){
            return this.toString().hashCode();
        }
    }
}
