/*
 * Turns names into aliases through a chosen mapping, settles clashes within one batch with
 * numbered suffixes, and looks aliases up again.
 */
package oracle.dbtools.common.aliasing;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Gives names their aliases in output: each name its own, unique among the names given together.
 */
public final class AliasingGenerator {
    public static final AliasingGenerator ALIASINGGENERATOR = new AliasingGenerator();

    /**
     * A database name's alias: a name in upper case (not quoted where it was made) in lower case,
     * any other as it is.
     */
    public static final UnaryOperator<String> NAME2ALIASING = name -> name.equals(name.toUpperCase(Locale.ROOT))
            ? name.toLowerCase(Locale.ROOT) : name;

    /**
     * Each name's alias by the aliasing; a name whose alias is taken gets the first free one with
     * a numeric suffix. No names, an empty map.
     */
    public Map<String, String> generateNameAliasings(UnaryOperator<String> aliasing, String[] names) {
        // A linked map keeps the entries in the input order of the names.
        Map<String, String> aliases = new LinkedHashMap<>();
        Set<String> taken = new HashSet<>();
        // A null array is treated as empty.
        for (String name : names == null ? new String[0] : names) {
            String alias = aliasing.apply(name);
            // Suffixes start at 2 and count up until the alias is free: EMP then emp under
            // NAME2ALIASING give emp and emp_2. A name given twice keeps only its last alias in
            // the map, while both aliases stay taken.
            for (int i = 2; !taken.add(alias); i++) {
                // The base alias is recomputed from the name on each try, so suffixes never stack:
                // emp_3 follows emp_2, not emp_2_3.
                alias = aliasing.apply(name) + "_" + i;
            }
            aliases.put(name, alias);
        }
        return aliases;
    }

    /**
     * The name's alias, or null when it has none.
     */
    public static String getAlias(Map<String, String> aliasings, String name) {
        return aliasings == null ? null : aliasings.get(name);
    }

    private AliasingGenerator() {
    }
}
