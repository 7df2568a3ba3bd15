/*
 * Maps an action name to one of two action instances, created once per factory and returned on
 * every lookup of that name, so callers share them.
 */
package de.solnotor.inubit.plugins.hsm.factory;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;
import de.solnotor.inubit.plugins.hsm.action.HsmReceiver;
import de.solnotor.inubit.plugins.hsm.action.HsmSender;
import de.solnotor.inubit.plugins.hsm.api.IBISHsmAction;

import java.util.Map;
import java.util.Optional;

/**
 * Factory for every action usable with the IBISHsmAdapter
 * 
 *
 */
public class HsmActionFactory {

  public static final String SENDER_ACTION = "Sender";

  public static final String RECEIVER_ACTION = "Receiver";

  private final Map<String, IBISHsmAction> actionMap;

  public HsmActionFactory() {
    actionMap = Map.ofEntries(
        Map.entry(SENDER_ACTION, new HsmSender()),
        Map.entry(RECEIVER_ACTION, new HsmReceiver()));
  }

  public IBISHsmAction getHsmConnectorAction(String action) throws HsmConnectorException {
    if (action == null) {
      // Checked up front because the immutable map built by Map.ofEntries throws
      // NullPointerException on get(null).
      throw new HsmConnectorException("Error.UnsupportedAction", "null", String.join(",", actionMap.keySet()));
    }
    // Names match exactly and case-sensitively; for "sender" the exception lists the supported
    // names, such as "Sender,Receiver", in the map's unspecified order.
    return Optional.ofNullable(actionMap.get(action))
        .orElseThrow(() -> new HsmConnectorException("Error.UnsupportedAction", action, String.join(",", actionMap.keySet())));
  }

}
