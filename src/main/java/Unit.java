/**
 * A hero or an enemy. Types below GameCanvas.ENEMY_TYPE are heroes.
 */
final class Unit {

    int type;
    int level;
    int hp;
    /** The unit's own attack, before level, items and research. */
    int attack;
    int tileX;
    int tileY;
    /**
     * The tests set this together with the tile so a unit is placed without walking.
     */
    int destX;
    int destY;
    /** 0 off the map, 1 ready, 2 acted this turn. */
    int state;
    /** Head of the list of item types the unit carries. */
    ListNode items = new ListNode();
}
