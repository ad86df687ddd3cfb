package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an enemy formation from the shared team data table. teamId starts as the team id and is
 * replaced by the record's own value on load.
 */
public class EnemyTeam extends Formation {
   public EnemyTeam(int teamId) {
      this.teamId = (short)teamId;
      // Ids at or past the last offset entry are reported on screen, and team 0 is used instead.
      if (this.teamId >= ItemDatabase.teamOffsets.length - 1) {
         System.err.println("没有这个怪物队伍吧,是不是没有更新index.txt啊,强制转换为0队~");
         GameMenus.showInfo("策划又写错敌队号了 " + this.teamId);
         this.teamId = 0;
      }
      this.baseSpeed = GameData.enemyStats[this.teamId][0];

   }

   @Override
   public BattleUnit pickUnit(int actionFlag) {
      // The enemy side always acts on its own (findAvailableUnit), so nothing is picked here.
      return null;
   }

   public void loadTeamData() {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(GameData.teamData);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         // Record layout: a short for teamId, a short count, then count shorts of slot ids.
         input.skip(ItemDatabase.teamOffsets[this.teamId]);
         this.teamId = input.readShort();
         short count = input.readShort();
         this.slotOrder = new short[count];

         for(int i = 0; i < count; ++i) {
            this.slotOrder[i] = input.readShort();
         }

         this.members = new BattleUnit[this.slotOrder.length];
         input.close();
      } catch (IOException e) {
         ;
      }

      short[] keys = MathUtil.listValues(this.slotOrder, true);
      SpecialSkill[] templates = GameData.loadMonsters(keys);

      for(int i = 0; i < this.slotOrder.length; ++i) {
         // Each member is a fresh copy of its template, so repeated slot ids still get separate
         // state.
         this.members[i] = new SpecialSkill(templates[this.slotOrder[i]]);
         this.members[i].initState();
      }

      // The templates are released once every member holds its own copy.
      MathUtil.clear(templates);
   }

   @Override
   public String toString() {
      return "敌方队伍" + this.teamId;
   }
}
