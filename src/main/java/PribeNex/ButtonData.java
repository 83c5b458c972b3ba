package PribeNex;

/**
 * One form value of a page: the input's name and value, sent by the buttons of the same group.
 */
final class ButtonData {
    /**
     * -1 when the record gives no group.
     */
    int groupId;
    String key;
    String value;

    ButtonData(int groupId, String key, String value) {
        this.groupId = groupId;
        this.key = key;
        this.value = value;
    }
}
