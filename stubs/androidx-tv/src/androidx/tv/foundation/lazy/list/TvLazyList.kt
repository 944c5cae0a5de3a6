// Stand-in for androidx.tv tv-foundation (not served by any registry here): hands on to Compose foundation's lazy list.
package androidx.tv.foundation.lazy.list

import androidx.compose.foundation.lazy.LazyItemScope

typealias TvLazyListItemScope = LazyItemScope
