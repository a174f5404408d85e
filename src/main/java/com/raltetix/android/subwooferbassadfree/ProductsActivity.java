/*
 * Shows a fixed catalogue of seven audio products in a two-column staggered grid. The catalogue
 * lives in four parallel string arrays: names, product URLs, image URLs and types.
 * buildProductList zips them by index into Product objects, and ProductAdapter receives that list.
 * setupToolbar reuses a shared toolbar layout, showing a back arrow that closes the screen, a
 * filter icon and the screen title.
 */
package com.raltetix.android.subwooferbassadfree;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProductsActivity extends AppCompatActivity {

    private StaggeredGridLayoutManager layoutManager;
    /**
     * Entry i of this array and of productUrls, imageUrls and productTypes together describe one
     * product, so all four must stay the same length and in the same order. The order here is the
     * order shown in the grid.
     */
    private final String[] productNames ={
            "KRK Rockit RPG5", "KRK Subwoofer", "KRK Rockit RPG8",
            "KRK Rockit RPG6", "AudioTechnica Headphones", "AudioTechnica MX50",
            "AudioTechnica ATH"};

    private final String[] productUrls ={
            "http://amzn.to/2gn8PjM", "http://amzn.to/2hjGFbs", "http://amzn.to/2gMYC0Z",
            "http://amzn.to/2hjAALT", "http://amzn.to/2hjGixD", "http://amzn.to/2hjGYD8",
            "http://amzn.to/2hjDNeF"};

    private final String[] imageUrls ={
            "http://ecx.images-amazon.com/images/I/413otF71eSL._SL160_.jpg",
            "http://ecx.images-amazon.com/images/I/51ATjhKzMSL._SL160_.jpg",
            "http://ecx.images-amazon.com/images/I/21TTdWJuQCL._SL160_.jpg",
            "http://ecx.images-amazon.com/images/I/21Wju%2B7lxqL._SL160_.jpg",
            "http://ecx.images-amazon.com/images/I/51rKthGl41L._SL160_.jpg",
            "http://ecx.images-amazon.com/images/I/51HDUQDrcAL._SL160_.jpg",
            "http://ecx.images-amazon.com/images/I/41mv%2BrJtjoL._SL160_.jpg"};

    /**
     * Pairs by index with productNames; the first four entries are speakers and the last three are
     * headphones.
     */
    private final String[] productTypes = {
            "Speaker","Speaker","Speaker",
            "Speaker", "Headphone","Headphone",
            "Headphone"
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        setupToolbar();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);

        // Two columns scrolling vertically; staggered means cells of different heights pack into
        // their column instead of lining up in rows.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        List<Product> productList = buildProductList();

        ProductAdapter adapter = new ProductAdapter(this, productList);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar(){
        // Tapping the back arrow only finishes this activity, which returns to whatever screen
        // started it.
        ImageView backArrow = (ImageView)findViewById(R.id.navi_settings_back);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        backArrow.setVisibility(View.VISIBLE);
        ImageView filterIcon = (ImageView) findViewById(R.id.navi_filter_product);
        filterIcon.setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.textView_settings);
        title.setText(getString(R.string.title_activity_products));
        title.setVisibility(View.VISIBLE);
    }

    /**
     * The loop count comes from productNames alone. If any other array were shorter, indexing it
     * would throw ArrayIndexOutOfBoundsException. With the current seven names, it builds seven
     * Products.
     */
    private List<Product> buildProductList() {
        List<Product> products = new ArrayList<>();
        for(int i = 0; i < productNames.length; i++){
            products.add(new Product(productNames[i],productUrls[i],imageUrls[i], productTypes[i]));
        }
        return products;
    }
}
