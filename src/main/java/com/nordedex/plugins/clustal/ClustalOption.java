package com.nordedex.plugins.clustal;

import com.nordedex.utilities.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClustalOption {
    /**
     * Windows builds use "/" switches and other platforms use "-".
     */
    public static final String PREFIX = Utils.getPlatform().equals(Utils.Platform.Windows) ? "/" : "-";

    public final String name;
    public final Object value;

    public ClustalOption(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public ClustalOption(String name) {
        this(name, null);
    }

    public boolean hasValue() {
        return value != null;
    }

    @Override
    public String toString() {
        String s = PREFIX + name;
        if (hasValue()) {
            s += "=" + value.toString();
        }
        else {
            // Flags without a value are rendered in lower case, for example "-align". Valued
            // options keep their case, for example "-TYPE=DNA".
            s = s.toLowerCase();
        }
        return s;
    }

    public static String join(Collection options)  {
        StringBuffer result = new StringBuffer();
        for(Object o : options)    {
            result.append(" ").append(o);
        }
        // Space-separated, with no leading space; an empty collection gives "".
        return result.length() == 0 ? "" : result.substring(1);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }


    public static Map toMap(Collection options) {
        Map map = new HashMap();
        for(Object o : options) {
            ClustalOption option = (ClustalOption)o;
            // If a name is repeated, the later option wins. Flags map to null, so use containsKey
            // to test for them.
            map.put(option.name, option.hasValue() ? option.value.toString() : null);
        }
        return map;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClustalOption)) return false;
        ClustalOption clustalOption = (ClustalOption) obj;
        // Equality follows the rendered text, so two options are equal only if name, value and
        // prefix render identically.
        return toString().equals(clustalOption.toString());
    }
}
