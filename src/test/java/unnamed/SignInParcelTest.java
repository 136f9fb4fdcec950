/*
 * Round-trip tests for SignInRequest and SignInResponse through their creators and the
 * ParcelWriter and ParcelReader object-header format. Each test writes into one parcel, and the
 * read helpers rewind it to position 0 before calling a creator. Cases include null nested values,
 * extra fields in any order, and a recorded end or field size that does not fit the data. A
 * malformed parcel must raise ParcelReader.ParseException, which assertRefused demands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.signin.internal.SignInRequest;
import com.google.android.gms.signin.internal.SignInResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInParcelTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own parcel, which is
     * recycled after it.
     */
    private final Parcel parcel = Parcel.obtain();

    @After
    public void recycle() {
        parcel.recycle();
    }

    private SignInRequest readRequest() {
        parcel.setDataPosition(0);
        return (SignInRequest) new SignInRequestCreator().createFromParcel(parcel);
    }

    private SignInResponse readResponse() {
        parcel.setDataPosition(0);
        return (SignInResponse) new SignInResponseCreator().createFromParcel(parcel);
    }

    @Test
    public void requestReadsBackWithItsNestedValueOrNull() {
        SignInRequestCreator.write(new SignInRequest(3, new ResolveAccountRequest(42)), parcel, 0);
        SignInRequest request = readRequest();
        assertEquals(3, request.a);
        assertEquals(new ResolveAccountRequest(42), request.a());
        // The reader must consume exactly the bytes that were written, no more and no fewer.
        assertEquals(parcel.dataSize(), parcel.dataPosition());

        // Emptying the parcel lets the second object be written from the start without the first
        // one's bytes.
        parcel.setDataSize(0);
        SignInRequestCreator.write(new SignInRequest(-1, null), parcel, 0);
        request = readRequest();
        assertEquals(-1, request.a);
        assertNull(request.a());
    }

    @Test
    public void responseReadsBackWithBothNestedValuesOrNull() {
        SignInResponseCreator.write(new SignInResponse(1, new ConnectionResult(7), new ResolveAccountResponse(9)), parcel, 0);
        SignInResponse response = readResponse();
        assertEquals(1, response.a);
        assertEquals(new ConnectionResult(7), response.a());
        assertEquals(new ResolveAccountResponse(9), response.b());

        parcel.setDataSize(0);
        SignInResponseCreator.write(new SignInResponse(2, null, new ResolveAccountResponse(5)), parcel, 0);
        response = readResponse();
        assertEquals(2, response.a);
        assertNull(response.a());
        assertEquals(new ResolveAccountResponse(5), response.b());
    }

    @Test
    public void unknownFieldsAreSkippedWhateverTheirOrder() {
        // The asserts below show which ids are used: the response takes id 1 as a and id 3 as b,
        // and ignores ids 7, 8 and 9. It ignores id 8 even though that field holds a
        // ConnectionResult.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeParcelable(parcel, 3, new ResolveAccountResponse(4), 0, false);
        ParcelWriter.writeInt(parcel, 9, 123456789);
        ParcelWriter.writeParcelable(parcel, 8, new ConnectionResult(987654321), 0, true);
        ParcelWriter.writeParcelable(parcel, 7, null, 0, true);
        ParcelWriter.writeInt(parcel, 1, 6);
        ParcelWriter.finishObjectHeader(parcel, start);
        // An object written after this one must be left unread.
        parcel.writeInt(77);

        SignInResponse response = readResponse();
        assertEquals(6, response.a);
        assertNull(response.a());
        assertEquals(new ResolveAccountResponse(4), response.b());
        // The reader leaves the position at the object's recorded end, so the int written after
        // the object is next.
        assertEquals(77, parcel.readInt());

        // The same bytes read as a request still give 6 and a null nested value, skipping id 3 as
        // well.
        parcel.setDataPosition(0);
        SignInRequest request = readRequest();
        assertEquals(6, request.a);
        assertNull(request.a());
    }

    @Test
    public void fieldRunningPastTheRecordedEndIsRefused() {
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, 5);
        ParcelWriter.writeParcelable(parcel, 2, new ResolveAccountRequest(8), 0, false);
        // Record the object's end 4 bytes short, inside field 2.
        parcel.setDataPosition(parcel.dataPosition() - 4);
        ParcelWriter.finishObjectHeader(parcel, start);
        // Both creators must refuse, whichever of them would use field 2.
        assertRefused(true);
        assertRefused(false);
    }

    @Test
    public void parcelWithoutObjectHeaderOrWithOversizedFieldIsRefused() {
        // Two bare ints with no object header in front of them.
        parcel.writeInt(1);
        parcel.writeInt(5);
        assertRefused(true);

        parcel.setDataSize(0);
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, 5);
        ParcelWriter.finishObjectHeader(parcel, start);
        // Field 1 claims 8 bytes where it holds 4.
        parcel.setDataPosition(start);
        // The high 16 bits carry the size 8 and the low 16 bits the id 1, so the word is
        // 0x00080001, or 524289.
        parcel.writeInt(8 << 16 | 1);
        assertRefused(true);
    }

    /**
     * Only ParseException passes. A read that succeeds fails the test with a message, and any
     * other exception propagates and fails it too.
     */
    private void assertRefused(boolean request) {
        try {
            if(request) {
                readRequest();
            } else {
                readResponse();
            }
            fail("read a malformed parcel");
        } catch(ParcelReader.ParseException expected) {
        }
    }
}
