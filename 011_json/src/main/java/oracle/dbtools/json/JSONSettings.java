/*
 * Holds the setting that picks how spatial values appear in JSON. The from method reads it and
 * normalize supplies the default, so callers can tell an unset value from an explicit choice.
 */
package oracle.dbtools.json;

import java.util.Locale;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Settings of the program's JSON output.
 */
public final class JSONSettings
{
  /**
   * How spatial values are written: their text form, the spatial JSON form, or GeoJSON.
   */
  public enum SDORendering
  {
    TEXT, SDOJSON, GEOJSON;

    /**
     * The setting that chooses it; absent, GeoJSON.
     */
    public static final String SETTING = "json.sdo.rendering";

    /**
     * The rendering that the settings choose, or null when they choose none.
     */
    public static SDORendering from(SecureConfiguration conf)
    {
      String value = conf == null ? null : conf.get(SETTING);
      // Spaces and case are ignored, so " geojson " gives GEOJSON; an unknown name throws
      // IllegalArgumentException from valueOf.
      return value == null ? null : valueOf(value.trim().toUpperCase(Locale.ROOT));
    }

    public static SDORendering normalize(SDORendering rendering)
    {
      // Null, meaning unset, becomes GEOJSON.
      return rendering == null ? GEOJSON : rendering;
    }
  }

  private JSONSettings()
  {
  }
}
