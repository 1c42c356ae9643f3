package com.ixvatro.offline.odvSuggest;

import com.ixvatro.efa.content.OdvSuggestHelper;

/**
 * The offline stop search reports through the same callbacks as the online OdvSuggestHelper.
 */
public interface OdvSuggestListener extends OdvSuggestHelper.OdvSuggestListener {
}
