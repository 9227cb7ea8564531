/*
 * Plane-geometry hit tests on PointF: segment against segment, triangle or quadrilateral, point in
 * triangle, and intersection points of segments or lines. The polygon tests combine seg_seg_cross
 * for edge crossings with poly3_point_cross for segments lying wholly inside a shape. Every test
 * rests on the signed cross-product area, computed by dot_product or written inline.
 */
package melsara.android.chalk.mainlib;

import android.graphics.PointF;

public class MathClass {
    // 辺と辺の交差判定
    // P1, P2, P3, P4 : 各辺の端点
    // 戻り値 : 辺と辺が交差していればtrue, していなければfalse
    public static boolean seg_seg_cross(PointF P1, PointF P2, PointF P3, PointF P4){

        // The first two checks reject pairs whose x or y ranges do not overlap, before the side
        // tests.
        if( P1.x >= P2.x ){
            if( (P1.x < P3.x && P1.x < P4.x) || ( P2.x > P3.x && P2.x > P4.x) ) return false;
        }else{
            if( (P2.x < P3.x && P2.x < P4.x) || ( P1.x >  P3.x && P1.x >  P4.x) ) return false;
        }
        if( P1.y >= P2.y ){
            if( (P1.y < P3.y && P1.y < P4.y) || ( P2.y > P3.y && P2.y > P4.y) ) return false;
        }else{
            if( (P2.y < P3.y && P2.y < P4.y) || ( P1.y >  P3.y && P1.y >  P4.y) ) return false;
        }
        // Each product is negative when P3 and P4 lie on opposite sides of line P1–P2. The strict
        // > 0 means an endpoint exactly on the line, giving zero, still counts as a crossing. The
        // next test does the same for P1 and P2 against line P3–P4.
        if( ( (P1.x - P2.x) * (P3.y - P1.y) + (P1.y - P2.y) * (P1.x - P3.x) ) *
                ( (P1.x - P2.x) * (P4.y - P1.y) + (P1.y - P2.y) * (P1.x - P4.x) ) > 0 )return false;

        if( ( (P3.x - P4.x) * (P1.y - P3.y) + (P3.y - P4.y) * (P3.x - P1.x) ) *
                ( (P3.x - P4.x) * (P2.y - P3.y) + (P3.y - P4.y) * (P3.x - P2.x) ) > 0 ) return false;

        return true;
    }

    // 4角形と辺の交差判定
    //     polygon_point : 4角形の頂点座標
    //    segment_point : 線分の端点座標
    // 戻り値 : 交差ありtrue, なしfalse
    public static boolean poly4_seg_cross(PointF polygon_point0,PointF polygon_point1,PointF polygon_point2,PointF polygon_point3,PointF segment_point0,PointF segment_point1){
        // When vertices 0 and 2 share a y value and vertices 1 and 3 share another, only edge 0–1
        // is tested, and the other edges and the inside checks are skipped.
        if((polygon_point0.y==polygon_point2.y)&&(polygon_point1.y==polygon_point3.y)){
            if(seg_seg_cross(polygon_point0,polygon_point1,segment_point0,segment_point1)) return true;
            return false;
        }
        if(seg_seg_cross(polygon_point0,polygon_point1,segment_point0,segment_point1))return true;
        if(seg_seg_cross(polygon_point1,polygon_point2,segment_point0,segment_point1))return true;
        if(seg_seg_cross(polygon_point2,polygon_point3,segment_point0,segment_point1))return true;
        if(seg_seg_cross(polygon_point3,polygon_point0,segment_point0,segment_point1))return true;

        // A segment with no edge crossing can still lie inside the quad, so each endpoint is
        // tested against triangles 0-1-2 and 0-2-3, which split it along diagonal 0–2.
        if(poly3_point_cross(polygon_point0,polygon_point1,polygon_point2,segment_point0))return true;
        if(poly3_point_cross(polygon_point0,polygon_point2,polygon_point3,segment_point0))return true;
        if(poly3_point_cross(polygon_point0,polygon_point1,polygon_point2,segment_point1))return true;
        if(poly3_point_cross(polygon_point0,polygon_point2,polygon_point3,segment_point1))return true;
        return false;
    }

    // 3角形と辺の交差判定
    //     polygon_point : 3角形の頂点座標
    //    segment_point : 線分の端点座標
    // 戻り値 : 交差ありtrue, なしfalse
    public static boolean poly3_seg_cross(PointF polygon_point0, PointF polygon_point1, PointF polygon_point2, PointF segment_point0, PointF segment_point1) {
        if (seg_seg_cross(polygon_point0, polygon_point1, segment_point0, segment_point1)) return true;
        if (seg_seg_cross(polygon_point1, polygon_point2, segment_point0, segment_point1)) return true;
        if (seg_seg_cross(polygon_point2, polygon_point0, segment_point0, segment_point1)) return true;

        if (poly3_point_cross(polygon_point0, polygon_point1, polygon_point2, segment_point0)) return true;
        if (poly3_point_cross(polygon_point0, polygon_point1, polygon_point2, segment_point1)) return true;
        return false;
    }

    // 3角形と点の交差判定
    //     polygon_point : 3角形の頂点座標
    //    P : チェックする点
    // 戻り値 : 交差ありtrue, なしfalse
    public static boolean poly3_point_cross(PointF polygon_point0,PointF polygon_point1,PointF polygon_point2,PointF P ){
        double d1,d2,d3;
        d1 = dot_product(P,polygon_point0,polygon_point1);
        d2 = dot_product(P,polygon_point1,polygon_point2);
        d3 = dot_product(P,polygon_point2,polygon_point0);

        // P is inside when it lies on the same side of all three edges, in either winding. For
        // triangle (0,0),(1,0),(0,1) and P=(0.2,0.2), d1=-0.2, d2=-0.6 and d3=-0.2 are all
        // negative, so the result is true. A zero value only counts in the non-negative group.
        if( (d1 >= 0 && d2 >= 0&& d3 >= 0) ||(d1 < 0 && d2 < 0 && d3 < 0 ) ) return true;
        return false;
    }

    //  正負で向き、絶対値で面積の2倍を求める
    public static double dot_product(PointF P,PointF pO,PointF pA) {
        return (P.x - pO.x) * (pA.y - pO.y) - (P.y - pO.y) * (pA.x - pO.x);
    }

    // 交点計算
    // a-b, c-dの交点を求める
    public static PointF seg_seg_point(PointF a, PointF b, PointF c, PointF d) {
        PointF p = new PointF();

        // 交点ＸＹ
        double x, y;

        // r is the fraction along a–b and s the fraction along c–d measured from d. For a=(0,0),
        // b=(2,0), c=(1,-1), d=(1,3): r_a=4, r_b=6 and r_c=8, so r=0.5, s=0.75 and the point is
        // (1,0).
        double r_a = (d.y - c.y) * (d.x - a.x) - (d.x - c.x) * (d.y - a.y);
        double r_b = (b.x - a.x) * (d.y - a.y) - (b.y - a.y) * (d.x - a.x);
        double r_c = (b.x - a.x) * (d.y - c.y) - (b.y - a.y) * (d.x - c.x);

        // 交点Ｒ
        double r = r_a / r_c;
        double s = r_b / r_c;

        // 交点が線分上にない場合
        if ((r < 0) || (r > 1) || (s < 0) || (s > 1)) {
            x = Float.NaN;
            y = Float.NaN;
        }
        else {
            x = a.x + (b.x - a.x) * r;
            y = a.y + (b.y - a.y) * r;
        }
        p.x = (float) x;
        p.y = (float) y;

        return p;
    }

    // 交点計算
    // a-b, c-dの交点を求める
    public static PointF line_line_point(PointF a, PointF b, PointF c, PointF d) {
        PointF p = new PointF();

        // 交点ＸＹ
        double x, y;

        double r_a = (d.y - c.y) * (d.x - a.x) - (d.x - c.x) * (d.y - a.y);
        double r_c = (b.x - a.x) * (d.y - c.y) - (b.y - a.y) * (d.x - c.x);

        // 交点Ｒ
        double r = r_a / r_c;

            x = a.x + (b.x - a.x) * r;
            y = a.y + (b.y - a.y) * r;
        p.x = (float) x;
        p.y = (float) y;

        return p;
    }
}
