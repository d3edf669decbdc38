/*
 * One leaderboard row: name, position, and either a score or duel wins and losses.
 */
package cyneria.io.lightsaber3d.Others;

public class RankingUserObject {

    public int tableType, position, d_win, d_lost;
    public String objName, objId, score;

}
