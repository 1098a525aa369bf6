package alreno.com.openedgemobilepayment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PaymentsActivity extends AppCompatActivity {
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getStringExtra("id");
    }
}
