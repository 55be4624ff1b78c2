/*
 * A click listener holding a selector and two objects, which on each click calls one of two static
 * entry points. When $r8$classId is 0 it calls LoginActivity.openExternalBrowserClick with f$0 as
 * the activity and f$1 as the LoginViewItem; any other value passes f$0 and f$1 to the
 * AddToPlaylistAdapter method as an adapter and an item.
 */
package fi.selbenix.maggio.library.login.ui;

import fi.selbenix.booklibraryui.fragments.AddToPlaylistAdapter;
import fi.selbenix.booklibraryui.viewmodel.AddToPlaylistViewModel;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

public final /* synthetic */ class LoginActivity$$ExternalSyntheticLambda3 implements android.view.View.OnClickListener {
public final /* synthetic */ int $r8$classId;
public final /* synthetic */ Object f$0;
public final /* synthetic */ Object f$1;

public /* synthetic */ LoginActivity$$ExternalSyntheticLambda3(int i, Object obj, Object obj2) {
this.$r8$classId = i;
this.f$0 = obj;
this.f$1 = obj2;
}

@Override
public final void onClick(android.view.View view) {
// The casts happen at click time, so the constructor's objects must fit the branch their selector
// chooses.
switch(this.$r8$classId){
case 0:
LoginActivity.openExternalBrowserClick((LoginActivity)this.f$0, (LoginViewItem)this.f$1, view);
break;
default:
AddToPlaylistAdapter.$r8$lambda$xK3uO3kIkQ4BTiQzyofMKSeSmLY((AddToPlaylistAdapter)this.f$0, (AddToPlaylistViewModel.Item)this.f$1, view);
break;
}
}
}
