package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsed context and artifact paths for generic upgrades.
 * <p>
 * Stores the phase-specific scripts and the team folders per version that {@link GenericPDBInstall}
 * executes during an upgrade.
 */
public final class GenericUpgradeVersionsXML {
    /**
     * Insertion order is kept, so upgrades run in manifest order, not sorted by version.
     */
    private final Map<String, List<String>> versionFolders = new LinkedHashMap<>();
    private Scripts initialScripts;
    private Scripts updateVersionScripts;
    private Scripts finalScripts;

    /**
     * Creates a complete upgrade plan after validating the installed version.
     *
     * @param clResources CL resources
     * @param parameters installer parameters used to resolve substitutions
     * @param resourceRoot resource tree containing upgrade files
     * @param schemaVersion installed version
     * @return parsed upgrade plan
     * @throws IOException when a manifest cannot be read or decoded
     */
    public static GenericUpgradeVersionsXML getUpgradeVersions(
            ClassLoaderResources clResources, SecureConfiguration parameters, String resourceRoot, String schemaVersion)
            throws IOException {
        return new GenericUpgradeVersionsXML(clResources, parameters, resourceRoot, schemaVersion);
    }

    private GenericUpgradeVersionsXML(ClassLoaderResources clResources, SecureConfiguration parameters,
                                      String resourceRoot, String schemaVersion) throws IOException {
        try {
            // A malformed installed version fails before the manifest is read.
            GenericVersionFormat.validate(schemaVersion);
            String upgradeVersions = "upgrade/upgrade_versions.xml";
            Resources resources = ResourcesContainer.builder(clResources).base(resourceRoot).build();
            // Resolved under the resource root, e.g. "xy/upgrade/upgrade_versions.xml".
            Resource manifest = resources.get(upgradeVersions);
            if (manifest == null) {
                throw new IOException(InstallerMessages.format("ERR_GENERIC_UPGRADE_XML_NOT_FOUND",
                        resourceRoot + upgradeVersions));
            }
            Document xdoc;
            try (InputStream stream = manifest.inputStream()) {
                xdoc = XPaths.parse(stream);
            }
            // Matches upgrade elements at any depth, in document order.
            NodeList upgrades = xdoc.getElementsByTagName("upgrade");

            for (int upgIdx = 0; upgIdx < upgrades.getLength(); upgIdx++) {
                Element upgrade = (Element) upgrades.item(upgIdx);
                String version = GenericVersionFormat.validate(upgrade.getAttribute("version"));
                // Only strictly newer versions are kept. With 1.2 installed, 1.2, 1.2.0 and 1.1.9
                // are skipped, because missing components count as zero.
                if (GenericVersionFormat.compare(schemaVersion, version) < 0) {
                    List<String> folders = new ArrayList<>();
                    NodeList teams = upgrade.getElementsByTagName("team");
                    for (int teamIdx = 0; teamIdx < teams.getLength(); teamIdx++) {
                        Element team = (Element) teams.item(teamIdx);
                        String folderName = team.getAttribute("name");
                        // For example, version "2.0" and team "core" give "upgrade/2.0/core/".
                        String path = "upgrade/" + version + "/" + folderName + "/";
                        if (folderName.isBlank()) {
                            throw new IOException(InstallerMessages.format("ERR_GENERIC_UPGRADE_XML_MISSING_TEAM", version));
                        }
                        folders.add(path);
                    }
                    // A version with no teams gets no entry, so no checkpoint runs for it.
                    if (!folders.isEmpty()) {
                        // A repeated version replaces the earlier folders but keeps the earlier
                        // position.
                        versionFolders.put(version, folders);
                    }
                }
            }

            initialScripts = getScripts(xdoc, parameters, "init-script");
            updateVersionScripts = getScripts(xdoc, parameters, "update-schema-version");
            finalScripts = getScripts(xdoc, parameters, "final-script");
        } catch (Exception e) {
            // Every failure surfaces as an IOException, including version-format errors.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /** Builds all substituted scripts under the elements of one phase, or null for an absent phase. */
    private Scripts getScripts(Document xdoc, SecureConfiguration parameters, String scriptName) throws Exception {
        // All phase scripts share the "upgrade/" folder and script type.
        Scripts phaseScripts = new Scripts("upgrade/");
        phaseScripts.setScriptType("upgrade");
        NodeList nl = xdoc.getElementsByTagName(scriptName);
        for (int nlIndex = 0; nlIndex < nl.getLength(); nlIndex++) {
            // Only direct script children are read, and other elements and text are ignored.
            // Several elements of one phase add to the same group.
            NodeList items = nl.item(nlIndex).getChildNodes();
            for (int itemIndex = 0; itemIndex < items.getLength(); itemIndex++) {
                Node node = items.item(itemIndex);
                if (node instanceof Element element) {
                    if (!"script".equals(element.getTagName())) {
                        continue;
                    }
                    String name = element.getAttribute("name");
                    if (name.isBlank()) {
                        throw new IOException(InstallerMessages.format("ERR_GENERIC_UPGRADE_XML_MISSING_SCRIPT", scriptName));
                    }
                    phaseScripts.create(name,
                            ScriptXML.getArguments(name, element, parameters, scriptName),
                            element.getAttribute("nls_descrip"),
                            element.getAttribute("filePath"));
                }
            }
        }
        // When getScripts() reports null, the phase is treated as absent.
        return phaseScripts.getScripts() == null ? null : phaseScripts;
    }

    /** @return versions newer than the installed version in manifest order and their ordered folders. */
    public Map<String, List<String>> getVersionFolders() {
        // Returns the live map, not a copy.
        return versionFolders;
    }

    /** @return initialization phase, if it contributes scripts */
    public Scripts getInitialScripts() {
        return initialScripts;
    }

    /** @return checkpoint phase whose arguments are replaced before each version, if present */
    public Scripts getUpdateVersionScripts() {
        return updateVersionScripts;
    }

    /** @return final phase, if it contributes scripts */
    public Scripts getFinalScripts() {
        return finalScripts;
    }
}
