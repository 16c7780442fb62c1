package oracle.dbtools.sdw.resources;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The files of the SQL Developer Web UI, kept on the class path beside this class.
 */
@Provides
public class SDWStaticResources {
}
