/*
 * Bare holder for the parts of a personal name, all in public fields.
 */
package app.ride.model;

public class NameParts {
    public String first;
    public String middle;
    public String last;
    public String suffix;
}
