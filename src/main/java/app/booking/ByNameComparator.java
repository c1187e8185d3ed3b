/*
 * Orders airlines by name ignoring case, returning -1 when the first name sorts earlier and 1
 * otherwise.
 */
package app.booking;

import java.util.Comparator;

import com.tornelix.gw.structs.Airline;

class ByNameComparator implements Comparator<Airline> {
    @Override
    public int compare(Airline o1, Airline o2) {
        if (o1.getName().compareToIgnoreCase(o2.getName()) < 0)
            return -1;

        return 1;
    }
}
