package oracle.dbtools.ords.apexlang;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the APEXlang import.
 */
@Provides
final class APEXLangSettings {
    /** The largest zip archive, in megabytes, that an import accepts. */
    @Named("apex.import.zip.maxSizeMegaByte")
    private static final ConfigurationSetting APEX_IMPORT_ZIP_MAX_SIZE_MEGA_BYTE = setting(Integer.class, 100);
}
