package rocks.aston.hongguotv;

/**
 * Decides where remote keys go while the page is editing text.
 */
final class InputKeyPolicy {
    private InputKeyPolicy() {}

    /** While the search field is edited, D-pad keys go to the page even without WebView focus. */
    static boolean routeSearchKey(boolean searchEditing) {
        return searchEditing;
    }

    /** Up and down stay with the input method while an account field or a keyboard is up. */
    static boolean routeVerticalKey(boolean accountEditing, boolean keyboardVisible) {
        return !accountEditing && !keyboardVisible;
    }
}
