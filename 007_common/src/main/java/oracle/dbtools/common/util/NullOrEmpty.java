package oracle.dbtools.common.util;

public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
