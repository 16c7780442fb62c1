/*
 * Describes an installed home through accessors that implementations supply; nothing here finds or
 * checks the path.
 */
package oracle.dbtools.common.environment;

import java.nio.file.Path;

import oracle.dbtools.common.version.Version;

/**
 * An Oracle home: the installed software of an Oracle product on this machine.
 */
public interface OracleHome {
    String name();

    Path path();

    Version version();
}
