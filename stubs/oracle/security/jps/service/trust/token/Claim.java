/* Stand-in for the trust service's token claim: a name and its values. */
package oracle.security.jps.service.trust.token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Claim {

    private final String name;
    private final List<Object> values;

    public Claim(String name, List<Object> values) {
        this.name = name;
        this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
    }

    public String getName() {
        return name;
    }

    public List<Object> getValues() {
        return values;
    }
}
