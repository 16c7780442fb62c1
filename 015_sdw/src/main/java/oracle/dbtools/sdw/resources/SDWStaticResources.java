package oracle.dbtools.sdw.resources;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The files of the web UI (SDW), kept on the class path beside this class.
 */
@Provides
public class SDWStaticResources {
}
