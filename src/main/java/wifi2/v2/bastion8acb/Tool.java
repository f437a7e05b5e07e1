/*
 * Rounds value to places decimals: round2(2.456, 2) gives 2.46.
 */
package wifi2.v2.bastion8acb;

public class Tool {

    public static double round2(double value, int places)
    {
        return Math.round( value * Math.pow( 10, places ) ) / Math.pow( 10, places );
    }

}
