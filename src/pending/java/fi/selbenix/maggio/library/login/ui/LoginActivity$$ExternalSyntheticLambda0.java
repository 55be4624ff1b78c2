/*
 * A click listener holding a selector and two objects, which on each click calls one of two static
 * entry points. When $r8$classId is 0 it calls LoginActivity.switchLoginItemClick with f$0 as the
 * activity and f$1 as the target LoginViewItem.Type; any other value passes f$0 and f$1 to the
 * SleepTimerPresenter method as a presenter and a BottomSheetDialog.
 */
package fi.selbenix.maggio.library.login.ui;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fi.selbenix.booklibraryui.audiobooks.SleepTimerPresenter;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

public final /* synthetic */ class LoginActivity$$ExternalSyntheticLambda0 implements android.view.View.OnClickListener {
public final /* synthetic */ int $r8$classId;
public final /* synthetic */ Object f$0;
public final /* synthetic */ Object f$1;

public /* synthetic */ LoginActivity$$ExternalSyntheticLambda0(int i, Object obj, Object obj2) {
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
LoginActivity.switchLoginItemClick((LoginActivity)this.f$0, (LoginViewItem.Type)this.f$1, view);
break;
default:
SleepTimerPresenter.$r8$lambda$O3uYFhdGbpfHLYoNpXBrn7DsruA((SleepTimerPresenter)this.f$0, (BottomSheetDialog)this.f$1, view);
break;
}
}
}
