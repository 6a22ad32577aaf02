package unnamed;

/**
 * A computer unit's shot plan: where it fires from, how, and what the shot is scored to do.
 */
final class Path {
    // launch velocity, 16.16
    int dx, dy;
    // side the unit faces, +1 or -1
    int sign;
    // aim, 0..65536 for 0..180 degrees
    int angle;
    // launch speed as a percentage of the weapon's speed, 16.16
    int speedPercent;
    // weapon
    byte weapon;
    // damage to enemies, and to the own team
    int enemyDamage, friendlyDamage;
    // 0 ballistic, 1 straight, 3 area, -1 none
    int mode;
    // firing point, the targeted enemy and the impact point, 16.16
    int startX, startY;
    int enemyX, enemyY;
    int targetX, targetY;
    // blast radius, 16.16
    int blastRadius;
    // damage at the edge and at the centre of the blast
    int edgeDamage, centerDamage;
    // candidate firing position
    int candidate;

    // Below 0 when this plan ranks below the other: more net damage to enemies ranks higher, and
    // on a tie less harm to the own team.
    int compareTo(Path other) {
        // 50 to enemies and 10 to the own team beats 60 and 20: both net 40, and 20 - 10 = 10 is
        // above 0.
        int net = (enemyDamage - friendlyDamage) - (other.enemyDamage - other.friendlyDamage);
        if (net != 0) return net;
        return other.friendlyDamage - friendlyDamage;
    }
}
