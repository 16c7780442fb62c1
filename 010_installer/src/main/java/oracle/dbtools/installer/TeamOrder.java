/*
 * Reads the team names, in document order, out of an XML resource looked up relative to a base
 * folder, so callers can run each team's scripts in that order.
 */
package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The order in which the teams' scripts run: the {@code team} elements of an order file.
 */
public final class TeamOrder {

    /**
     * The team names of {@code <baseDir><filePath>}, or null when there is no such file.
     */
    public List<String> getTeamOrder(ClassLoaderResources clResources, String filePath, String baseDir) throws IOException {
        // The container is rooted at baseDir, so filePath is looked up relative to it; a missing
        // resource is reported as null rather than as an error.
        Resource resource = ResourcesContainer.builder(clResources).base(baseDir).build().get(filePath);
        if (resource == null) {
            return null;
        }
        List<String> teams = new ArrayList<>();
        try (InputStream in = resource.inputStream()) {
            // getElementsByTagName finds team elements at any depth, in document order; a file
            // with none gives an empty list, not null.
            NodeList nodes = XPaths.parse(in).getElementsByTagName("team");
            for (int i = 0; i < nodes.getLength(); i++) {
                String name = ((Element) nodes.item(i)).getAttribute("name");
                // DOM returns an empty string for a missing attribute, so an absent name fails
                // here just like a blank one.
                if (name.isBlank()) {
                    throw new IOException(InstallerMessages.format("NOTFOUND_ATTR_NAME", baseDir + filePath));
                }
                teams.add(name);
            }
        }
        return teams;
    }
}
