/*
 * Reads pass, fail and skip totals from the second card-footer of an already parsed report into
 * public static counters, which callers read once getDetails returns. If there are fewer than two
 * footers, the counters are left unchanged.
 */
package Dashboard;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class statusDetails {
    /**
     * Only ever added to, never reset, so repeated calls keep adding to the previous total.
     */
    public static int passcount = 0;
    public static int failcount = 0;
    public static int skipcount = 0;

    public static void getDetails(String filepath,Document modifiedJsoupDoc) {
        try {
            // Select all 'card-footer' elements
            Elements cardFooterElements = modifiedJsoupDoc.getElementsByClass("card-footer");

            // Get the second 'card-footer' element
            if (cardFooterElements.size() > 1) {
                Element secondCardFooter = cardFooterElements.get(1);
                
                // Select pass and fail/skip elements using CSS selectors
                Elements passElements = secondCardFooter.select("div:nth-of-type(1) > small > b");
                Elements failElements = secondCardFooter.select("div:nth-of-type(2) > small > b");

                // Extract pass and fail/skip values
                for (Element passElement : passElements) {
                    passcount += Integer.parseInt(passElement.text());
                }
                
                // Counts the bold values in the second div: the first becomes failcount, the
                // second skipcount, and any later ones are ignored. For example, values 3 and 1
                // give failcount 3 and skipcount 1.
                int i = 0;
                for (Element failElement : failElements) {
                    if (i == 0) {
                        failcount = Integer.parseInt(failElement.text());
                    } else if (i == 1) {
                        skipcount = Integer.parseInt(failElement.text());
                    }
                    i++;
                }
                return;
            } else {
                System.out.println("Second card-footer element not found.");
            }
        } catch (Exception ex) {
            // Non-numeric badge text ends parsing here, and counts already set keep their values.
            System.out.println("Error: " + ex.getMessage());
        }
    }
}
