package com.cyrelor.reader;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import androidx.appcompat.app.AppCompatActivity;
import com.idw.transformers.reader.R;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void runs() {
    AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    assertEquals("Cyrelor Reader", a.getString(R.string.app_name));
    a.setContentView(new com.google.android.material.button.MaterialButton(a));
  }
}
