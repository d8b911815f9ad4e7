/**
 * One node of a singly linked list of ints. A list is a head node, whose value is unused, followed
 * by its entries.
 */
final class ListNode {

    int value;
    ListNode next;

    /**
     * Counts the nodes after this one: for a head that is the entry count, for the first entry the
     * last valid index.
     */
    int size() {
        int count = 0;
        // Starts past this node, so the head is never counted and an empty list gives 0.
        for (ListNode node = this.next; node != null; node = node.next) {
            ++count;
        }
        return count;
    }
}
