/*
 * Gives writer plugins one Context, fixed at construction, through which they reach the JSON
 * writer, the settings and the item writer.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import oracle.dbtools.rest.resource.jdbc.writer.JSONItemWriterPlugin.Context;

/**
 * A plugin that writes through its context.
 */
public abstract class JSONAbstractWriterPlugin {
    private final Context context;

    protected JSONAbstractWriterPlugin(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }
}
