package unnamed;

public class t {

    private t() {
    }

    /**
     * @return the text without leading and trailing white space
     */
    public static String b(String text) {
        return text.trim();
    }
}
