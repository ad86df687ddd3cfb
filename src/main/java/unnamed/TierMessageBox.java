package unnamed;

import com.belranex.t11.XMessage;

/**
 * A pay box whose entries all take its bonusFlag as the fee per message (ShopMenus'
 * tiered table).
 */
public abstract class TierMessageBox extends XMessage {
    public int bonusFlag;
}
