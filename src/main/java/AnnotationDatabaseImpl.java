/*
 * Gives RoboGuice's injector precomputed lists of injection points as class-name strings. The
 * field map records, under the InjectView annotation name, the view fields of three app classes.
 * The second set lists the same three classes, and the bindable set lists the view and manager
 * types they use. The method and constructor maps are left untouched, so no method or constructor
 * injection points are declared here.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet){
        // The outer map is keyed by annotation class name, the middle map by the declaring class's
        // fully qualified name, and the innermost set holds that class's field names.
        String annotationClassName;
        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;
        Set<String> fieldNameSet;

        annotationClassName = "roboguice.inject.InjectView";
        mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
        // An entry the caller already holds for this annotation is reused, so existing class keys
        // survive; only the three class keys below are overwritten.
        if (mapClassWithInjectionNameToFieldSet==null){
            mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
        }
        // Each string names an @InjectView field of the given class, for example the ten fields in
        // ArticleActivity. The compiler does not check these strings, so renaming a field also
        // means changing its string here.
        fieldNameSet = new HashSet<String>();fieldNameSet.add("mContent");fieldNameSet.add("mArticleContentLayout");fieldNameSet.add("mHour");fieldNameSet.add("mPagerContainer");fieldNameSet.add("mScrollView");fieldNameSet.add("mAdView");fieldNameSet.add("mToolbar");fieldNameSet.add("mTitle");fieldNameSet.add("mDate");fieldNameSet.add("mPhoto");mapClassWithInjectionNameToFieldSet.put("ralnotia.maluweb.android.ArticleActivity",fieldNameSet);
        fieldNameSet = new HashSet<String>();fieldNameSet.add("mDrawerListView");fieldNameSet.add("mDrawerLayout");fieldNameSet.add("mToolbar");mapClassWithInjectionNameToFieldSet.put("ralnotia.maluweb.android.MainActivity",fieldNameSet);
        fieldNameSet = new HashSet<String>();fieldNameSet.add("mLoading");fieldNameSet.add("mAdView");fieldNameSet.add("mSwipeRefreshLayout");fieldNameSet.add("mMainListView");mapClassWithInjectionNameToFieldSet.put("ralnotia.maluweb.android.fragments.MainFragment",fieldNameSet);
    }

    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet){
    }

    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet){
    }


    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
        // These are the same three class names used as keys in the InjectView map; the two lists
        // are kept in step by hand.
        classesContainingInjectionPointsSet.add("ralnotia.maluweb.android.ArticleActivity");
        classesContainingInjectionPointsSet.add("ralnotia.maluweb.android.MainActivity");
        classesContainingInjectionPointsSet.add("ralnotia.maluweb.android.fragments.MainFragment");
    }

    @Override
    public void fillBindableClasses(HashSet<String> injectedClasses) {
        injectedClasses.add("android.support.v7.widget.RecyclerView");
        injectedClasses.add("android.widget.LinearLayout");
        injectedClasses.add("android.widget.TextView");
        injectedClasses.add("ralnotia.maluweb.android.widget.ObservableScrollView");
        injectedClasses.add("ralnotia.maluweb.android.widget.PagerContainer");
        injectedClasses.add("android.support.v7.widget.Toolbar");
        injectedClasses.add("android.widget.ProgressBar");
        injectedClasses.add("com.google.android.gms.ads.AdView");
        injectedClasses.add("android.widget.ImageView");
        injectedClasses.add("se.emilsjolander.stickylistheaders.StickyListHeadersListView");
        injectedClasses.add("android.support.v4.widget.DrawerLayout");
        injectedClasses.add("android.support.v4.widget.SwipeRefreshLayout");
        // Each FragmentManager type is listed only when its FragmentUtil flag is true.
        if (FragmentUtil.hasNative)
            injectedClasses.add("android.app.FragmentManager");
        if (FragmentUtil.hasSupport)
            injectedClasses.add("android.support.v4.app.FragmentManager");
    }

}
