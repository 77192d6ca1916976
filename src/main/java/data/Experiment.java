/*
 * Key and value pair in final fields; the value may be any object, including null.
 */
package data;

public class Experiment {

    public final String key;
    public final Object value;

    public Experiment(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
