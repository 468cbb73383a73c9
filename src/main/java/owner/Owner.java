package owner;

/**
 * The owner of a report; the report only keeps it.
 */
public class Owner {
}
