package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A script descriptor: the {@code script} elements of an XML file, in order. A script's
 * {@code arg} children give its arguments, each the {@code value} written there or the installer
 * parameter that {@code param} names; a script with {@code if="name=value"} runs only when that
 * parameter has that value.
 */
public final class ScriptXML {
    private final String fileName;
    private final String folder;
    private final SecureConfiguration params;

    public ScriptXML(String fileName, String folder, SecureConfiguration params) {
        this.fileName = fileName;
        this.folder = folder;
        this.params = params;
    }

    /**
     * Reads {@code <baseDir><folder><fileName>}; the scripts are in that folder.
     */
    public Scripts getScripts(ClassLoaderResources clResources, String baseDir) throws IOException {
        Resource resource = ResourcesContainer.builder(clResources).base(baseDir).build().get(folder + fileName);
        if (resource == null) {
            throw new IOException(InstallerMessages.format("ERRORTEAMFOLDER", baseDir + folder + fileName));
        }
        Scripts scripts = new Scripts(folder);
        try (InputStream in = resource.inputStream()) {
            Element root = XPaths.parse(in).getDocumentElement();
            scripts.setScriptType(root.getAttribute("type"));
            NodeList nodes = root.getElementsByTagName("script");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element script = (Element) nodes.item(i);
                String name = script.getAttribute("name");
                if (name.isBlank()) {
                    throw new IOException(InstallerMessages.format("NOTFOUND_SCRIPT_ATTR_NAME", folder + fileName));
                }
                if (applies(script.getAttribute("if"))) {
                    scripts.create(name, getArguments(name, script, params, fileName), script.getAttribute("nls_descrip"),
                            script.getAttribute("filePath"));
                }
            }
        }
        return scripts;
    }

    private boolean applies(String condition) {
        if (condition.isEmpty()) {
            return true;
        }
        int equals = condition.indexOf('=');
        return condition.substring(equals + 1).equals(params.get(condition.substring(0, equals)));
    }

    /**
     * The values of a script element's {@code arg} children.
     */
    public static List<String> getArguments(String name, Element script, SecureConfiguration parameters, String scriptName)
            throws IOException {
        List<String> args = new ArrayList<>();
        for (Node node = script.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element arg && "arg".equals(arg.getTagName())) {
                String param = arg.getAttribute("param");
                String value = param.isEmpty() ? arg.getAttribute("value") : parameters.get(param);
                if (value == null) {
                    throw new IOException(InstallerMessages.format("PARAMNOTFOUND", param, name, scriptName));
                }
                args.add(value);
            }
        }
        return args;
    }
}
