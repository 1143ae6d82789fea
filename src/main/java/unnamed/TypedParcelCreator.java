/*
 * Turns Android Parcel data into one of thirty parcelable types through a single
 * Parcelable.Creator, whose integer kind is fixed at construction and selects the type. Kind 0
 * passes the parcel straight to ParcelImpl. Every other branch of createFromParcel uses the same
 * framing: ParcelReader.readObjectEnd gives the position where the object stops, and a loop reads
 * one header int per field and dispatches on the field id in the low 16 bits of that header.
 * Unknown ids go to ParcelReader.skipField, and ParcelReader.ensureAtEnd runs before the
 * constructor is called. newArray switches on the same kind values, so both switches must map each
 * kind to the same class.
 */
package unnamed;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

// Shared creator; the kind picks which parcelable type is read and which array type is made.
public final class TypedParcelCreator implements Parcelable.Creator {
    /**
     * Selects the branch in both createFromParcel and newArray. Values 0 through 28 each name a
     * type, and any other value, negative ones included, falls to the default branches that build
     * ByteFloatBundle. Because the field is final, one instance always decodes one type.
     */
    public final int kind;

    /**
     * Takes the kind without a range check, so a value such as 29 or -1 is accepted here and later
     * lands in the default branch of each switch.
     */
    public TypedParcelCreator(int kind) {
        this.kind = kind;
    }

    /**
     * Decodes one object starting at the parcel's current data position. Within a branch, fields
     * may arrive in any order because dispatch is by id. A field that never appears keeps its
     * starting value: 0, false, null, or -1 for field 9 of kind 11. A repeated id overwrites the
     * earlier value, since each branch simply reassigns. The constructor call always comes after
     * the loop, so it sees the final values.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int kind = this.kind;
        // These locals are shared by several branches. flag is used by kind 1, kind 6 and the
        // default branch, number by 14 and 16, and extraValue by 4 and 17. trailingFlag is used by
        // 20 and 21, while enabled, firstDouble and thirdValue are each used by one kind. Because
        // they are method locals, each call starts them at these defaults, and nothing carries
        // over between calls or between kinds.
        boolean flag = false;
        int number = 0;
        double firstDouble = 0.0d;
        boolean enabled = false;
        boolean trailingFlag = false;
        int extraValue = 0;
        int thirdValue = 0;
        switch (kind) {
            case 0:
                // Kind 0 skips the header-and-end framing used by every other kind. The parcel, at
                // its current position, is handed to the ParcelImpl constructor unchanged.
                return new ParcelImpl(parcel);
            case 1: {
                // readObjectEnd returns the data position at which this object's fields stop. The
                // loop compares parcel.dataPosition() against this value. Each pass consumes at
                // least the 4-byte header int, so the loop ends once the position reaches or
                // passes end.
                int end = ParcelReader.readObjectEnd(parcel);
                int field2 = 0;
                while (parcel.dataPosition() < end) {
                    // Casting the header to char keeps only its low 16 bits as the field id, and
                    // the full header is still passed to each ParcelReader call. For example, a
                    // header of 0x00080002 yields field id 2.
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Field 1 is the boolean and field 2 the int. ToggleState's constructor
                        // takes them the other way round, int first, as the call below shows.
                        flag = ParcelReader.readBoolean(header, parcel);
                    } else if (fieldId != 2) {
                        // Any id other than 1 or 2 is handed to skipField instead of stopping the
                        // loop, so a parcel with extra fields is read through to end.
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field2 = ParcelReader.readInt(header, parcel);
                    }
                }
                // Runs only after the loop has stopped, that is once the position is at or past
                // end. The object is constructed only after this call returns.
                ParcelReader.ensureAtEnd(end, parcel);
                // If field 2 was absent the int argument is 0, and if field 1 was absent the
                // boolean argument is false.
                return new ToggleState(field2, flag);
            }
            case 2: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                ArrayList requests = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        // Field 2 is a typed list whose elements are decoded one by one with
                        // SessionRequest.CREATOR. If field 2 never appears, ListState receives
                        // null rather than an empty list.
                        requests = ParcelReader.createTypedList(parcel, header, SessionRequest.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new ListState(field1, requests);
            }
            case 3: {
                int end = ParcelReader.readObjectEnd(parcel);
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        // createParcelable is given the PendingIntent creator and its result is
                        // cast to that same type. If field 1 is missing, IntentHolder is built
                        // with null.
                        pendingIntent = (PendingIntent) ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new IntentHolder(pendingIntent);
            }
            case 4: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                Intent intent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        // Field 2 is stored in the shared extraValue local. It starts at 0 on
                        // every call, so a missing field 2 gives IntentResult a 0 second argument.
                        extraValue = ParcelReader.readInt(header, parcel);
                    } else if (fieldId != 3) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        intent = (Intent) ParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Constructor arguments follow field ids 1, 2, 3, with the Intent last even though
                // it is declared before extraValue.
                return new IntentResult(field1, extraValue, intent);
            }
            case 5: {
                int end = ParcelReader.readObjectEnd(parcel);
                long field8 = 0;
                int field1 = 0;
                String field2 = null;
                String field3 = null;
                String field4 = null;
                String field5 = null;
                Uri uri = null;
                String field7 = null;
                String field9 = null;
                ArrayList scopes = null;
                String field11 = null;
                String field12 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // With twelve known ids this branch uses a switch instead of an if-chain, but
                    // the rules are the same. Each case assigns one local, and default passes the
                    // header to skipField.
                    switch ((char) header) {
                        case 1:
                            field1 = ParcelReader.readInt(header, parcel);
                            break;
                        case 2:
                            field2 = ParcelReader.createString(header, parcel);
                            break;
                        case 3:
                            field3 = ParcelReader.createString(header, parcel);
                            break;
                        case 4:
                            field4 = ParcelReader.createString(header, parcel);
                            break;
                        case 5:
                            field5 = ParcelReader.createString(header, parcel);
                            break;
                        case 6:
                            uri = (Uri) ParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                            break;
                        case 7:
                            field7 = ParcelReader.createString(header, parcel);
                            break;
                        case 8:
                            // Field 8 is the only long in this object and is read with readLong. A
                            // missing field 8 leaves 0L.
                            field8 = ParcelReader.readLong(header, parcel);
                            break;
                        case 9:
                            field9 = ParcelReader.createString(header, parcel);
                            break;
                        case 10:
                            // Field 10 is a list decoded element by element with Scope.CREATOR. It
                            // stays null when absent.
                            scopes = ParcelReader.createTypedList(parcel, header, Scope.CREATOR);
                            break;
                        case 11:
                            field11 = ParcelReader.createString(header, parcel);
                            break;
                        case 12:
                            field12 = ParcelReader.createString(header, parcel);
                            break;
                        default:
                            ParcelReader.skipField(header, parcel);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Arguments follow field ids 1 through 12 in order: the Uri sits in sixth place,
                // the long in eighth and the scope list in tenth.
                return new GoogleSignInAccount(field1, field2, field3, field4, field5, uri, field7, field8, field9, scopes, field11, field12);
            }
            case 6: {
                int end = ParcelReader.readObjectEnd(parcel);
                ArrayList credentials = null;
                String field3 = null;
                String field4 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Field 1 is a typed list decoded with Credential.CREATOR. Field 2 goes
                        // into the shared flag local, which starts false on each call.
                        credentials = ParcelReader.createTypedList(parcel, header, Credential.CREATOR);
                    } else if (fieldId == 2) {
                        flag = ParcelReader.readBoolean(header, parcel);
                    } else if (fieldId == 3) {
                        field3 = ParcelReader.createString(header, parcel);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field4 = ParcelReader.createString(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Argument order is list, boolean, then the strings from fields 3 and 4, matching
                // the field ids.
                return new ScopeList(credentials, flag, field3, field4);
            }
            case 7: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        // Field 2 uses the shared enabled local. Every id other than 1 and 2,
                        // including 3 and up, is skipped.
                        enabled = ParcelReader.readBoolean(header, parcel);
                    } else {
                        ParcelReader.skipField(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new StatusFlag(field1, enabled);
            }
            case 8: {
                int end = ParcelReader.readObjectEnd(parcel);
                String field2 = null;
                ArrayList strings = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Field 1 is read by hand. readSize gives the field's byte length, and the
                        // start position is saved before reading. After createStringArrayList, the
                        // position is forced to start plus size, whatever the list read consumed,
                        // so the next header lines up with the field boundary. For example, size
                        // 24 at position 100 leaves the parcel at 124. A size of 0 reads nothing
                        // and yields null.
                        int size = ParcelReader.readSize(header, parcel);
                        int dataPosition = parcel.dataPosition();
                        if (size != 0) {
                            strings = parcel.createStringArrayList();
                            parcel.setDataPosition(dataPosition + size);
                        } else {
                            strings = null;
                        }
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field2 = ParcelReader.createString(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // The list from field 1 comes first and the string from field 2 second. Either may
                // be null if its field was absent or, for the list, had size 0.
                return new StringListHolder(strings, field2);
            }
            case 9: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                AccountRequest accountRequest = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        // Field 2 is a nested AccountRequest decoded with its own creator. That
                        // creator builds the same shape as the kind 12 branch, but this switch
                        // does not show which creator instance it is.
                        accountRequest = (AccountRequest) ParcelReader.createParcelable(parcel, header, AccountRequest.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new AccountWrapper(field1, accountRequest);
            }
            case 10: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                ResultInfo resultInfo = null;
                BinderRequest binderRequest = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        // Fields 2 and 3 are nested objects, each decoded by its own type's
                        // CREATOR. Either stays null when its field is missing.
                        resultInfo = (ResultInfo) ParcelReader.createParcelable(parcel, header, ResultInfo.CREATOR);
                    } else if (fieldId != 3) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        binderRequest = (BinderRequest) ParcelReader.createParcelable(parcel, header, BinderRequest.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Arguments follow field ids 1, 2, 3: the int, then the ResultInfo, then the
                // BinderRequest.
                return new ResponseEnvelope(field1, resultInfo, binderRequest);
            }
            case 11: {
                int end = ParcelReader.readObjectEnd(parcel);
                long field4 = 0;
                long field5 = 0;
                int field1 = 0;
                int field2 = 0;
                int field3 = 0;
                int field8 = 0;
                // field9 starts at -1 rather than 0. A SessionRequest parcel without field 9
                // therefore yields -1 for that argument, while every other absent int or long
                // yields 0.
                int field9 = -1;
                String field6 = null;
                String field7 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            field1 = ParcelReader.readInt(header, parcel);
                            break;
                        case 2:
                            field2 = ParcelReader.readInt(header, parcel);
                            break;
                        case 3:
                            field3 = ParcelReader.readInt(header, parcel);
                            break;
                        case 4:
                            // Fields 4 and 5 are longs read with readLong, and fields 1 to 3, 8
                            // and 9 are ints read with readInt. Mixing up the reader for an id
                            // would misread that field's bytes.
                            field4 = ParcelReader.readLong(header, parcel);
                            break;
                        case 5:
                            field5 = ParcelReader.readLong(header, parcel);
                            break;
                        case 6:
                            field6 = ParcelReader.createString(header, parcel);
                            break;
                        case 7:
                            field7 = ParcelReader.createString(header, parcel);
                            break;
                        case 8:
                            field8 = ParcelReader.readInt(header, parcel);
                            break;
                        case 9:
                            field9 = ParcelReader.readInt(header, parcel);
                            break;
                        default:
                            ParcelReader.skipField(header, parcel);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Arguments run in field-id order 1 through 9, so the two longs come fourth and
                // fifth and the two strings sixth and seventh.
                return new SessionRequest(field1, field2, field3, field4, field5, field6, field7, field8, field9);
            }
            case 12: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                Account account = null;
                GoogleSignInAccount googleSignInAccount = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        // Field 2 is an android.accounts.Account decoded with the platform's
                        // Account.CREATOR. Field 3 goes into the shared thirdValue local.
                        account = (Account) ParcelReader.createParcelable(parcel, header, Account.CREATOR);
                    } else if (fieldId == 3) {
                        thirdValue = ParcelReader.readInt(header, parcel);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        googleSignInAccount = (GoogleSignInAccount) ParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // The order is field1, Account, thirdValue, GoogleSignInAccount, matching ids 1 to
                // 4. Any of the object arguments is null if its field was absent.
                return new AccountRequest(field1, account, thirdValue, googleSignInAccount);
            }
            case 13: {
                int end = ParcelReader.readObjectEnd(parcel);
                ResultInfo resultInfo = null;
                boolean field4 = false;
                boolean field5 = false;
                IBinder binder = null;
                int field1 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        // Field 2 is a strong binder, read by hand the same way as the list in
                        // kind 8. A zero size gives null without reading. Otherwise the binder is
                        // read and the position is then reset to start plus size, so the next
                        // header is read at the field boundary.
                        int size = ParcelReader.readSize(header, parcel);
                        int dataPosition = parcel.dataPosition();
                        if (size != 0) {
                            binder = parcel.readStrongBinder();
                            parcel.setDataPosition(dataPosition + size);
                        } else {
                            binder = null;
                        }
                    } else if (fieldId == 3) {
                        resultInfo = (ResultInfo) ParcelReader.createParcelable(parcel, header, ResultInfo.CREATOR);
                    } else if (fieldId == 4) {
                        field4 = ParcelReader.readBoolean(header, parcel);
                    } else if (fieldId != 5) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field5 = ParcelReader.readBoolean(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Arguments follow ids 1 to 5: int, binder, ResultInfo, then the two booleans from
                // fields 4 and 5.
                return new BinderRequest(field1, binder, resultInfo, field4, field5);
            }
            case 14: {
                int end = ParcelReader.readObjectEnd(parcel);
                String field2 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Field 1 is stored in the shared number local, which kind 16 also uses.
                        // It is 0 at the start of every call.
                        number = ParcelReader.readInt(header, parcel);
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field2 = ParcelReader.createString(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Builds a Scope from the int in field 1 and the string in field 2. The string is
                // null when field 2 is absent.
                return new Scope(number, field2);
            }
            case 15: {
                int end = ParcelReader.readObjectEnd(parcel);
                boolean field2 = false;
                boolean field3 = false;
                int field4 = 0;
                int field5 = 0;
                int field1 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        field2 = ParcelReader.readBoolean(header, parcel);
                    } else if (fieldId == 3) {
                        field3 = ParcelReader.readBoolean(header, parcel);
                    } else if (fieldId == 4) {
                        field4 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId != 5) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field5 = ParcelReader.readInt(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // The int from field 1 comes first, then the two booleans, then the ints from
                // fields 4 and 5, following the ids.
                return new ScopeOptions(field1, field2, field3, field4, field5);
            }
            case 16: {
                int end = ParcelReader.readObjectEnd(parcel);
                String[] strings = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(header, parcel);
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        // Field 2 is a String array read with createStringArray. It stays null
                        // when absent, and the count in field 1 is stored separately in number.
                        strings = ParcelReader.createStringArray(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new PermissionList(number, strings);
            }
            case 17: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                String field2 = null;
                String field3 = null;
                byte[] bytes = null;
                Point[] points = null;
                LabelItem labelItem = null;
                ItemSpec itemSpec = null;
                ImageSpec imageSpec = null;
                LinkSpec linkSpec = null;
                PhoneSpec phoneSpec = null;
                CoordinatePair coordinatePair = null;
                DoubleRectSpec doubleRectSpec = null;
                ExtendedDetails extendedDetails = null;
                TextBlock textBlock = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // This branch knows fifteen ids. Fields 7 to 15 are each a nested object
                    // decoded by its own type's CREATOR, and field 6 reuses the shared extraValue
                    // int.
                    switch ((char) header) {
                        case 1:
                            field1 = ParcelReader.readInt(header, parcel);
                            break;
                        case 2:
                            field2 = ParcelReader.createString(header, parcel);
                            break;
                        case 3:
                            field3 = ParcelReader.createString(header, parcel);
                            break;
                        case 4:
                            // Field 4 is a raw byte array. Field 5 is an array of
                            // android.graphics.Point built with the platform Point.CREATOR and
                            // cast to Point[].
                            bytes = ParcelReader.createByteArray(header, parcel);
                            break;
                        case 5:
                            points = (Point[]) ParcelReader.createTypedArray(parcel, header, Point.CREATOR);
                            break;
                        case 6:
                            extraValue = ParcelReader.readInt(header, parcel);
                            break;
                        case 7:
                            labelItem = (LabelItem) ParcelReader.createParcelable(parcel, header, LabelItem.CREATOR);
                            break;
                        case 8:
                            itemSpec = (ItemSpec) ParcelReader.createParcelable(parcel, header, ItemSpec.CREATOR);
                            break;
                        case 9:
                            imageSpec = (ImageSpec) ParcelReader.createParcelable(parcel, header, ImageSpec.CREATOR);
                            break;
                        case 10:
                            linkSpec = (LinkSpec) ParcelReader.createParcelable(parcel, header, LinkSpec.CREATOR);
                            break;
                        case 11:
                            phoneSpec = (PhoneSpec) ParcelReader.createParcelable(parcel, header, PhoneSpec.CREATOR);
                            break;
                        case 12:
                            coordinatePair = (CoordinatePair) ParcelReader.createParcelable(parcel, header, CoordinatePair.CREATOR);
                            break;
                        case 13:
                            doubleRectSpec = (DoubleRectSpec) ParcelReader.createParcelable(parcel, header, DoubleRectSpec.CREATOR);
                            break;
                        case 14:
                            extendedDetails = (ExtendedDetails) ParcelReader.createParcelable(parcel, header, ExtendedDetails.CREATOR);
                            break;
                        case 15:
                            textBlock = (TextBlock) ParcelReader.createParcelable(parcel, header, TextBlock.CREATOR);
                            break;
                        default:
                            ParcelReader.skipField(header, parcel);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // All fifteen arguments are passed in field-id order. Every nested object or array
                // whose field was missing is passed as null.
                return new DetailedRecord(field1, field2, field3, bytes, points, extraValue, labelItem, itemSpec, imageSpec, linkSpec, phoneSpec, coordinatePair, doubleRectSpec, extendedDetails, textBlock);
            }
            case 18: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                String field2 = null;
                PendingIntent pendingIntent = null;
                ResultInfo resultInfo = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        field2 = ParcelReader.createString(header, parcel);
                    } else if (fieldId == 3) {
                        // Field 3 is a PendingIntent and field 4 a ResultInfo. Each is decoded
                        // with its own creator and stays null when absent.
                        pendingIntent = (PendingIntent) ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        resultInfo = (ResultInfo) ParcelReader.createParcelable(parcel, header, ResultInfo.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Arguments follow ids 1 to 4: the code, the string, the PendingIntent and the
                // ResultInfo.
                return new Status(field1, field2, pendingIntent, resultInfo);
            }
            case 19: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                String field4 = null;
                PendingIntent pendingIntent = null;
                int field2 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        // Field 2 is an int even though its local is declared after the string
                        // from field 4. The constructor below still takes the values in id order
                        // 1, 2, 3, 4.
                        field2 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 3) {
                        pendingIntent = (PendingIntent) ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field4 = ParcelReader.createString(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new ResultInfo(field1, field2, pendingIntent, field4);
            }
            case 20: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        // Field 2 uses the shared trailingFlag local, which kind 21 also uses, and
                        // starts false on each call.
                        trailingFlag = ParcelReader.readBoolean(header, parcel);
                    } else {
                        ParcelReader.skipField(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new VisibilityState(field1, trailingFlag);
            }
            case 21: {
                int end = ParcelReader.readObjectEnd(parcel);
                SessionConfig sessionConfig = null;
                AuthInfo authInfo = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Fields 1 and 2 are nested objects, each read with its own type's
                        // CREATOR.
                        sessionConfig = (SessionConfig) ParcelReader.createParcelable(parcel, header, SessionConfig.CREATOR);
                    } else if (fieldId == 2) {
                        authInfo = (AuthInfo) ParcelReader.createParcelable(parcel, header, AuthInfo.CREATOR);
                    } else if (fieldId == 3) {
                        // read only to move past the field; the value is not used
                        ParcelReader.readBoolean(header, parcel);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        // Field 4 supplies the third constructor argument. Field 3 is consumed but
                        // does not reach the WrappedConfig built below.
                        trailingFlag = ParcelReader.readBoolean(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new WrappedConfig(sessionConfig, authInfo, trailingFlag);
            }
            case 22: {
                int end = ParcelReader.readObjectEnd(parcel);
                ByteFloatBundle bundle = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        // The only known field is a nested ByteFloatBundle. That type is also the
                        // product of this class's default branch, but the creator used here is the
                        // one on ByteFloatBundle.
                        bundle = (ByteFloatBundle) ParcelReader.createParcelable(parcel, header, ByteFloatBundle.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                return new ByteHolder(bundle);
            }
            case 23: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                int field2 = 0;
                int field3 = 0;
                int field4 = 0;
                int field5 = 0;
                int field6 = 0;
                boolean field7 = false;
                String field8 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            field1 = ParcelReader.readInt(header, parcel);
                            break;
                        case 2:
                            field2 = ParcelReader.readInt(header, parcel);
                            break;
                        case 3:
                            field3 = ParcelReader.readInt(header, parcel);
                            break;
                        case 4:
                            field4 = ParcelReader.readInt(header, parcel);
                            break;
                        case 5:
                            field5 = ParcelReader.readInt(header, parcel);
                            break;
                        case 6:
                            field6 = ParcelReader.readInt(header, parcel);
                            break;
                        case 7:
                            field7 = ParcelReader.readBoolean(header, parcel);
                            break;
                        case 8:
                            field8 = ParcelReader.createString(header, parcel);
                            break;
                        default:
                            ParcelReader.skipField(header, parcel);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Arguments follow ids 1 to 8: six ints, the boolean from field 7, then the string
                // from field 8.
                return new RectSpec(field1, field2, field3, field4, field5, field6, field7, field8);
            }
            case 24: {
                int end = ParcelReader.readObjectEnd(parcel);
                String field1 = null;
                String field2 = null;
                String field3 = null;
                String field4 = null;
                String field5 = null;
                RectSpec firstRect = null;
                RectSpec secondRect = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            field1 = ParcelReader.createString(header, parcel);
                            break;
                        case 2:
                            field2 = ParcelReader.createString(header, parcel);
                            break;
                        case 3:
                            field3 = ParcelReader.createString(header, parcel);
                            break;
                        case 4:
                            field4 = ParcelReader.createString(header, parcel);
                            break;
                        case 5:
                            field5 = ParcelReader.createString(header, parcel);
                            break;
                        case 6:
                            // Fields 6 and 7 are both RectSpec and use the same creator. Only the
                            // id decides which one becomes firstRect and which secondRect.
                            firstRect = (RectSpec) ParcelReader.createParcelable(parcel, header, RectSpec.CREATOR);
                            break;
                        case 7:
                            secondRect = (RectSpec) ParcelReader.createParcelable(parcel, header, RectSpec.CREATOR);
                            break;
                        default:
                            ParcelReader.skipField(header, parcel);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // The five strings come first, then the RectSpec from field 6, then the one from
                // field 7.
                return new DoubleRectSpec(field1, field2, field3, field4, field5, firstRect, secondRect);
            }
            case 25: {
                int end = ParcelReader.readObjectEnd(parcel);
                HeaderSpec headerSpec = null;
                String field2 = null;
                String field3 = null;
                ItemSpec[] itemSpecs = null;
                LabelItem[] labelItems = null;
                String[] strings = null;
                PermissionList[] permissionLists = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            // Field 1 is a nested HeaderSpec. Fields 4, 5 and 7 are typed arrays
                            // cast to the element type of the creator passed in.
                            headerSpec = (HeaderSpec) ParcelReader.createParcelable(parcel, header, HeaderSpec.CREATOR);
                            break;
                        case 2:
                            field2 = ParcelReader.createString(header, parcel);
                            break;
                        case 3:
                            field3 = ParcelReader.createString(header, parcel);
                            break;
                        case 4:
                            itemSpecs = (ItemSpec[]) ParcelReader.createTypedArray(parcel, header, ItemSpec.CREATOR);
                            break;
                        case 5:
                            labelItems = (LabelItem[]) ParcelReader.createTypedArray(parcel, header, LabelItem.CREATOR);
                            break;
                        case 6:
                            strings = ParcelReader.createStringArray(header, parcel);
                            break;
                        case 7:
                            permissionLists = (PermissionList[]) ParcelReader.createTypedArray(parcel, header, PermissionList.CREATOR);
                            break;
                        default:
                            ParcelReader.skipField(header, parcel);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Arguments follow ids 1 to 7, so a missing array field is passed as null rather
                // than as an empty array.
                return new ExtendedDetails(headerSpec, field2, field3, itemSpecs, labelItems, strings, permissionLists);
            }
            case 26: {
                int end = ParcelReader.readObjectEnd(parcel);
                String field1 = null;
                String field2 = null;
                String field3 = null;
                String field4 = null;
                String field5 = null;
                String field6 = null;
                String field7 = null;
                String field8 = null;
                String field9 = null;
                String field10 = null;
                String field11 = null;
                String field12 = null;
                String field13 = null;
                String field14 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // All fourteen known ids hold strings, and each id fills its own local. Any id
                    // above 14 or equal to 0 is skipped.
                    switch ((char) header) {
                        case 1:
                            field1 = ParcelReader.createString(header, parcel);
                            break;
                        case 2:
                            field2 = ParcelReader.createString(header, parcel);
                            break;
                        case 3:
                            field3 = ParcelReader.createString(header, parcel);
                            break;
                        case 4:
                            field4 = ParcelReader.createString(header, parcel);
                            break;
                        case 5:
                            field5 = ParcelReader.createString(header, parcel);
                            break;
                        case 6:
                            field6 = ParcelReader.createString(header, parcel);
                            break;
                        case 7:
                            field7 = ParcelReader.createString(header, parcel);
                            break;
                        case 8:
                            field8 = ParcelReader.createString(header, parcel);
                            break;
                        case 9:
                            field9 = ParcelReader.createString(header, parcel);
                            break;
                        case 10:
                            field10 = ParcelReader.createString(header, parcel);
                            break;
                        case 11:
                            field11 = ParcelReader.createString(header, parcel);
                            break;
                        case 12:
                            field12 = ParcelReader.createString(header, parcel);
                            break;
                        case 13:
                            field13 = ParcelReader.createString(header, parcel);
                            break;
                        case 14:
                            field14 = ParcelReader.createString(header, parcel);
                            break;
                        default:
                            ParcelReader.skipField(header, parcel);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // The fourteen strings are passed in field-id order, so a missing id leaves null
                // in exactly that argument position.
                return new TextBlock(field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13, field14);
            }
            case 27: {
                int end = ParcelReader.readObjectEnd(parcel);
                int field1 = 0;
                String field2 = null;
                String field3 = null;
                String field4 = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        field1 = ParcelReader.readInt(header, parcel);
                    } else if (fieldId == 2) {
                        field2 = ParcelReader.createString(header, parcel);
                    } else if (fieldId == 3) {
                        field3 = ParcelReader.createString(header, parcel);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field4 = ParcelReader.createString(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // The int from field 1 comes first, then the strings from fields 2, 3 and 4 in id
                // order.
                return new LabelItem(field1, field2, field3, field4);
            }
            case 28: {
                int end = ParcelReader.readObjectEnd(parcel);
                double secondDouble = 0.0d;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Field 1 goes into firstDouble, which is declared with the shared locals
                        // but used only by this branch. Field 2 goes into the local secondDouble.
                        // Both default to 0.0.
                        firstDouble = ParcelReader.readDouble(header, parcel);
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        secondDouble = ParcelReader.readDouble(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Fields 1 and 2 become the first and second constructor arguments. A parcel with
                // neither gives (0.0, 0.0).
                return new CoordinatePair(firstDouble, secondDouble);
            }
            // Reached for kind 29 and for any other value outside 0 through 28, including
            // negatives. Each of them decodes a ByteFloatBundle.
            default: {
                int end = ParcelReader.readObjectEnd(parcel);
                float field4 = 0.0f;
                byte[] bytes = null;
                boolean field3 = false;
                boolean field5 = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Field 1 uses the shared flag local, which starts false on each call.
                        flag = ParcelReader.readBoolean(header, parcel);
                    } else if (fieldId == 2) {
                        bytes = ParcelReader.createByteArray(header, parcel);
                    } else if (fieldId == 3) {
                        field3 = ParcelReader.readBoolean(header, parcel);
                    } else if (fieldId == 4) {
                        // Field 4 is read with checkSize and readFloat instead of a single
                        // ParcelReader helper. checkSize gets the header and the expected size 4,
                        // which matches the 4 bytes that readFloat consumes.
                        ParcelReader.checkSize(parcel, header, 4);
                        field4 = parcel.readFloat();
                    } else if (fieldId != 5) {
                        ParcelReader.skipField(header, parcel);
                    } else {
                        field5 = ParcelReader.readBoolean(header, parcel);
                    }
                }
                ParcelReader.ensureAtEnd(end, parcel);
                // Arguments follow ids 1 to 5: the boolean, the byte array, a boolean, the float
                // and the last boolean.
                return new ByteFloatBundle(flag, bytes, field3, field4, field5);
            }
        }
    }

    /**
     * Allocates an array of the class that createFromParcel builds for the same kind; Java fills
     * its slots with null. A negative size throws NegativeArraySizeException from the allocation.
     * The two switches must change together, or callers would get arrays whose element type
     * differs from the decoded objects.
     */
    @Override
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new ParcelImpl[size];
            case 1:
                return new ToggleState[size];
            case 2:
                return new ListState[size];
            case 3:
                return new IntentHolder[size];
            case 4:
                return new IntentResult[size];
            case 5:
                return new GoogleSignInAccount[size];
            case 6:
                return new ScopeList[size];
            case 7:
                return new StatusFlag[size];
            case 8:
                return new StringListHolder[size];
            case 9:
                return new AccountWrapper[size];
            case 10:
                return new ResponseEnvelope[size];
            case 11:
                return new SessionRequest[size];
            case 12:
                return new AccountRequest[size];
            case 13:
                return new BinderRequest[size];
            case 14:
                return new Scope[size];
            case 15:
                return new ScopeOptions[size];
            case 16:
                return new PermissionList[size];
            case 17:
                return new DetailedRecord[size];
            case 18:
                return new Status[size];
            case 19:
                return new ResultInfo[size];
            case 20:
                return new VisibilityState[size];
            case 21:
                return new WrappedConfig[size];
            case 22:
                return new ByteHolder[size];
            case 23:
                return new RectSpec[size];
            case 24:
                return new DoubleRectSpec[size];
            case 25:
                return new ExtendedDetails[size];
            case 26:
                return new TextBlock[size];
            case 27:
                return new LabelItem[size];
            case 28:
                return new CoordinatePair[size];
            // Like the default branch of createFromParcel, every kind outside 0 through 28 maps to
            // ByteFloatBundle.
            default:
                return new ByteFloatBundle[size];
        }
    }
}
