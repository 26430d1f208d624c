package app.calllog;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A call's status code: its base (1 with a pre-call segment, 2 without) plus its flags (10: the
 * call apparently never connected). Building again gives the same code.
 */
public class StatusCodeBuilder {

    private int base;
    private final Set<Integer> flags = new LinkedHashSet<>();

    public void add(int base) {
        this.base = base;
    }

    public void addFlag(int flag) {
        flags.add(flag);
    }

    public int build() {
        int code = base;
        for (int flag : flags) {
            code += flag;
        }
        return code;
    }
}
