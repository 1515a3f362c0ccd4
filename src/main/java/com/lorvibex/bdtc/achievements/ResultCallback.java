package com.lorvibex.bdtc.achievements;

import com.lorvibex.bdtc.model.Cave;

/**
 * Callback that hands one Cave result to its implementer.
 */
public interface ResultCallback {
	void onResult(Cave item);
}
