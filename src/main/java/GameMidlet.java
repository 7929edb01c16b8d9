/*
 * Entry-point MIDlet plus a static toolkit that the whole game shares. Lifecycle calls only set
 * MainCanvas flags; everything else is class-level state and helpers. A name-keyed cache hands out
 * sprite slots that loadSpriteFrames fills from pak resources, and animations in those slots
 * advance and draw from one packed int per object. Fixed-point math in 1024 scale underlies the
 * vector, geometry and angle helpers, and initMath must run before sinDeg, cosDeg or atan2Deg
 * because it builds their tables. The rest builds pixel masks and fade frames, plays MMAPI sounds
 * and runs the demo-mode screens, and the static initializer creates one Vector2 so that class is
 * initialised up front.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// 게임 엔진 로직 담당 MIDlet 클래스
public class GameMidlet extends MIDlet {
    static {
        // Vector2 인스턴스를 미리 생성
        new Vector2();
    }

    /**
     * Assigned by the constructor and never cleared in this class.
     */
    public static GameMidlet instance; // MIDlet 인스턴스 참조
    /**
     * Inside this class the bare name state means this MainCanvas object, while MainCanvas.state
     * is a separate static int on MainCanvas that the demo code sets to 20 or 30.
     */
    public static MainCanvas state; // MainCanvas 상태 참조
    
    // 문자열 캐시
    public static String[] cachedNames = null;
    /**
     * Parallel to cachedNames: cachedIds[j] is the slot holding the sprite named cachedNames[j].
     * Both are the very arrays last passed to resolveStrings, not copies, and a freed entry is
     * marked by a null name and an id of -1.
     */
    public static int[] cachedIds = null;
    
    /**
     * 게임 엔진 초기화 및 MainCanvas 상태 설정
     */
    public GameMidlet() {
        // instance is assigned before MainCanvas is built, so it is already set while that
        // constructor runs.
        instance = this;
        state = new MainCanvas(this);
    }
    
    /**
     * MIDlet 시작 시 호출
     */
    @Override
    public void startApp() { }

    /**
     * 앱 일시 정지 요청 시 호출
     */
    @Override
    public void pauseApp() {
        // Only raises a flag for MainCanvas to act on, and nothing is flagged if the canvas was
        // never created.
        if (state != null) {
            MainCanvas.pendingPause = true;
        }
    }

    /**
     * 앱 종료 시 호출
     */
    @Override
    public void destroyApp(boolean unconditional) {
        // Data is saved before the running flag is cleared.
        MainCanvas.saveData(0);
        MainCanvas.running = false;
    }
    
    /**
     * 캐시된 문자열 클리어
     */
    public static final void clearCache() {
        // Drops only the references, so the slots they pointed at are not freed and the next
        // resolveStrings loads every name into a fresh slot.
        cachedNames = null;
        cachedIds = null;
    }

    /**
     * 이름 목록에 맞춰 캐시된 스프라이트 슬롯을 재사용하거나 새로 로드
     */
    public static final void resolveStrings(int[] idList, int[] indexList, String[] nameList) {
        // Precondition: nameList and indexList are at least as long as idList, and indexList maps
        // each name position to its place in idList.
        int length = idList.length;
        int j;
        
        for (j = 0; j < length; j++) {
            // Every target starts at -1 so the second pass can tell which names still need a slot.
            idList[j] = -1;
        }
        
        int offset;
        int match;
        
        if (cachedNames != null) {
            // First pass: a cached name that also appears in the new list keeps its slot, and a
            // cached name missing from the new list has its slot freed.
            for (j = 0; j < cachedNames.length; j++) {
                match = 0;
                
                for (offset = 0; offset < nameList.length; offset++) {
                    if (cachedNames[j].equals(nameList[offset])) {
                        // A name that appears twice in nameList gets the same slot at each of its
                        // positions.
                        idList[indexList[offset]] = cachedIds[j];
                        match = 1;
                    }
                }
                
                // 캐시에 있지만 리스트에 없는 항목 정리
                if (match == 0) {
                    freeFrame(cachedIds[j]);
                    cachedNames[j] = null;
                    cachedIds[j] = -1;
                }
            }
        }
        
        for (j = 0; j < length; j++) {
            // Second pass, in list order: each name still at -1 gets a free slot and is looked up
            // in the pak by its String.hashCode. loadSpriteFrames searches nameList and idList for
            // a shared parent, so a parent must come earlier in the list or already be cached.
            if (idList[indexList[j]] < 0) {
                // 빈 슬롯 찾기
                int slot = LevelScreen.findFreeSlot();
                // 이름 해시로 리소스 ID 조회
                int pakId = MainCanvas.findPakId(nameList[j].hashCode());
                loadSpriteFrames(slot, pakId, idList, indexList, nameList);
                // The slot is recorded even when loading failed, since loadSpriteFrames swallows
                // its exceptions.
                idList[indexList[j]] = slot;
            }
        }
        
        // 캐시 업데이트
        cachedIds = idList;
        // The cache now aliases the caller's arrays, so later writes the caller makes to them also
        // change the cache.
        cachedNames = nameList;
    }
    
    /**
     * Mask pixels built by the five-argument createRoundImage; the width and height stay -1 until
     * the first mask is built.
     */
    public static int[] roundImagePixels;
    public static int roundImageWidth = -1;
    public static int roundImageHeight = -1;

    /**
     * 두 사각형의 겹침 판정 (expand가 참이면 좌표를 정렬하고 여유 범위를 더함)
     */
    public static boolean createRoundImage(int v0, int v1, int v2, int v3,
                                       int v4, int v5, int v6, int v7,
                                       boolean expand) {
        // Returns whether two rectangles, each given by two opposite corners, overlap. Touching
        // edges do not count: (0,0)-(10,10) against (10,0)-(20,10) gives x3 >= x1 + w1, that is 10
        // >= 10, so the result is false.
        boolean detectCollison = true;
        int x1, y1, x2, y2, x3, y3, x4, y4, w1, h1, w2, h2;

        if(expand) {
            x1 = v0;
            y1 = v1;
            x2 = v2;
            y2 = v3;
            x3 = v4;
            y3 = v5;
            x4 = v6;
            y4 = v7;

            // With expand, the corners are sorted first so the widths stay non-negative before the
            // margins are added.
            if(x1 > x2) {
                x1 = v2;
                x2 = v0;
            }

            if(y1 > y2) {
                y1 = v3;
                y2 = v1;
            }

            if(x3 > x4) {
                x3 = v6;
                x4 = v4;
            }

            if(y3 > y4) {
                y3 = v7;
                y4 = v5;
            }

            // The first rectangle grows by 8192 on every side and the second by 2048, so expanded
            // rectangles report overlap before they actually meet.
            x1 -= 8192;
            y1 -= 8192;
            x2 += 8192;
            y2 += 8192;
            x3 -= 2048;
            y3 -= 2048;
            x4 += 2048;
            y4 += 2048;
        } else {
            // Without expand the corners are used as given, so the test treats (v0,v1) and (v4,v5)
            // as the smaller corners.
            x1 = v0;
            y1 = v1;
            x2 = v2;
            y2 = v3;
            x3 = v4;
            y3 = v5;
            x4 = v6;
            y4 = v7;
        }

        w1 = x2 - x1;
        h1 = y2 - y1;
        w2 = x4 - x3;
        h2 = y4 - y3;

        // A rectangle with zero width or height never overlaps anything.
        if(w1 == 0 || h1 == 0 || w2 == 0 || h2 == 0) {
            detectCollison = false;
        } else if(x3 >= (x1 + w1) || x3 + w2 <= x1 || y3 >= y1 + h1 || y3 + h2 <= y1) {
            detectCollison = false;
        }

        return detectCollison;
    }

    /**
     * 사각형 (bx, by)-(v1, v2)와 원(중심 (v3, v4), 반지름 v5, 반지름 제곱 v6)의 겹침 판정
     */
    public static boolean lineNearPoint(int bx, int by, int v1, int v2, int v3, int v4, int v5, int v6) {
        // v6 is compared with sums of mulShifted squares, so it must be the squared radius in that
        // same scale, while v5 is the plain radius used for edge gaps. The region tests treat (bx,
        // by) as the smaller corner and (v1, v2) as the larger one.
        int maxDx;
        int maxDy;
        int minDx;
        int minDy;
        boolean det = false;

        // Signed distances from the circle centre to the rectangle's far and near edges; their
        // signs pick which of nine regions around the rectangle holds the centre.
        maxDx = v1 - v3;
        maxDy = v2 - v4;
        minDx = bx - v3;
        minDy = by - v4;
        
        // Centre right of the rectangle: test the nearest corner when the centre is also above or
        // below, otherwise only the horizontal gap. Example: rectangle (0,0)-(1024,1024), centre
        // (2048,512), v5 1536: maxDx is -1024, minDy -512, maxDy 512, and the gap 1024 < 1536
        // gives true.
        if (maxDx < 0) {
            if (maxDy < 0) {
                if (mulShifted(maxDx, maxDx) + mulShifted(maxDy, maxDy) < v6) {
                    det = true;
                }
            } else if (minDy > 0) {
                if (mulShifted(maxDx, maxDx) + mulShifted(minDy, minDy) < v6) {
                    det = true;
                }
            } else if (Math.abs(maxDx) < v5) {
                det = true;
            }
        } else if (minDx > 0) {
            // The centre lies left of the rectangle here; the same corner-or-gap tests run against
            // the edge at bx.
            if (maxDy < 0) {
                if (mulShifted(minDx, minDx) + mulShifted(maxDy, maxDy) < v6) {
                    det = true;
                }
            } else if (minDy > 0) {
                if (mulShifted(minDx, minDx) + mulShifted(minDy, minDy) < v6) {
                    det = true;
                }
            } else if (minDx < v5) {
                det = true;
            }
        } else if (maxDy < 0) {
            // The centre lies horizontally within the rectangle, so only the vertical gap to the
            // nearer edge matters.
            if (Math.abs(maxDy) < v5) {
                det = true;
            }
        } else if (minDy > 0) {
            if (minDy < v5) {
                det = true;
            }
        } else {
            // A centre inside the rectangle always overlaps.
            det = true;
        }
        return det;
    }

    public static int projectionMode = 0;   // 0 = 시작점, 1 = 끝점, 2 = 선분 내부
    /**
     * Written only when storeParam is true: along divided by the segment length in 1024 scale, so
     * it falls at or below 0 or at or above 1024 when the point projects past an end.
     */
    public static int projectionParam = 0;  // 선분 위 투영 위치의 비율
    /**
     * projectedX, projectedY and projectionMode are overwritten by every projectPointOnSegment
     * call.
     */
    public static int projectedX = 0;       // 투영된 점의 x
    public static int projectedY = 0;       // 투영된 점의 y

    /**
     * 점 (px, py)를 선분 (ax, ay)-(bx, by)에 투영하고 거리 제곱 반환
     */
    public static int projectPointOnSegment(int ax, int ay, int bx, int by, int px, int py, boolean storeParam) {
        // Takes the dot product of a-to-p with the unit direction of a-to-b, then clamps the
        // result to the nearer end. Example: a (0,0), b (4096,0), p (1024,1024): segLength is
        // about 4096, direction (1024,0), along 1024, so mode 2, nearest point (1024,0), return
        // value 1024 and projectionParam 256.
        int toPointX = px - ax;
        int toPointY = py - ay;
        int segX = bx - ax;
        int segY = by - ay;
        // The length is in 1024 scale, and divFixedLong returns the numerator unchanged rather
        // than throwing when the length is 0.
        int segLength = sqrtFixed(mulFixed(segX, segX) + mulFixed(segY, segY));
        int dirX = divFixedLong(segX, segLength);
        int dirY = divFixedLong(segY, segLength);
        // Signed distance from a to the foot of the perpendicular, measured along the segment.
        int along = mulFixed(toPointX, dirX) + mulFixed(toPointY, dirY);
        int nearX;
        int nearY;
        int diffX;
        int diffY;

        // At or before a, the nearest point is a itself.
        if (along <= 0) {
            nearX = ax;
            nearY = ay;
            diffX = px - nearX;
            diffY = py - nearY;
            if (storeParam) {
                projectionParam = divFixed(along, segLength);
            }
            projectionMode = 0;
        } else if (along >= segLength) {
            nearX = bx;
            nearY = by;
            diffX = px - nearX;
            diffY = py - nearY;
            if (storeParam) {
                projectionParam = divFixed(along, segLength);
            }
            projectionMode = 1;
        } else {
            // Strictly inside the segment, the nearest point is a plus the direction scaled by
            // along.
            int offsetX = mulFixed(dirX, along);
            int offsetY = mulFixed(dirY, along);
            nearX = ax + offsetX;
            nearY = ay + offsetY;
            diffX = px - nearX;
            diffY = py - nearY;
            if (storeParam) {
                projectionParam = divFixed(along, segLength);
            }
            projectionMode = 2;
        }

        projectedX = nearX;
        projectedY = nearY;

        // Squared distance in 1024 scale, not the distance itself.
        return mulFixed(diffX, diffX) + mulFixed(diffY, diffY);
    }

    // Vector2 메서드
    // 정수 소수부
    // 1의 경우 1024 (1*1024)
    // 0.5의 경우 512
    // 0.25의 경우 256
    /**
     * Vector2의 길이 제곱 계산
     */
    public static int squaredLength(Vector2 a) {
        // Uses mulShifted, so components below 32 in magnitude lose precision; the result is in
        // the same 1024 scale as mulFixed.
        return mulShifted(a.x, a.x) + mulShifted(a.y, a.y);
    }

    /**
     * Vector2의 길이 계산
     */
    public static long vectorLength(Vector2 a) {
        // Returned as a long, but the value comes from the int sqrtFixed.
        return sqrtFixed(squaredLength(a));
    }

    /**
     * Vector2 정규화
     */
    public static Vector2 normalize(Vector2 vec) {
        // Scales vec in place and returns the same object; a zero-length vector comes back
        // untouched.
        int squared = squaredLength(vec);
        int length = sqrtFixed(squared);
        
        if (length != 0) {
            // scale is 1/length in 1024 scale: a length of 2048 gives 1024*1024/2048 = 512.
            int scale = divFixed(1024, length);
            vec.x = mulFixed(vec.x, scale);
            vec.y = mulFixed(vec.y, scale);
        }

        return vec;
    }

    /**
     * 단위 벡터 계산
     */
    public static Vector2 unitVector(Vector2 vec) {
        // Same as normalize, so it also modifies its argument instead of creating a vector.
        return normalize(vec);
    }

    /**
     * 두 Vector2의 내적 계산
     */
    public static int dotProduct(Vector2 first, Vector2 second) {
        // Both dot-product helpers use mulShifted, giving up precision to keep the intermediate
        // products small.
        return mulShifted(first.x, second.x) + mulShifted(first.y, second.y);
    }

    /**
     * 벡터 성분의 내적 계산
     */
    public static int dotComponents(int x1, int y1, int x2, int y2) {
        return mulShifted(x1, x2) + mulShifted(y1, y2);
    }

    /**
     * Vector2 스칼라 곱셈
     */
    public static Vector2 scaleVector(Vector2 vec, int factor) {
        // Unlike normalize, this returns a new Vector2 and leaves vec unchanged; factor is in 1024
        // scale.
        Vector2 result = new Vector2();
        result.x = mulShifted(vec.x, factor);
        result.y = mulShifted(vec.y, factor);
        return result;
    }

    /**
     * 두 Vector2 덧셈
     */
    public static Vector2 addVectors(Vector2 first, Vector2 second) {
        // Addition and subtraction need no rescaling, since both operands share the 1024 scale.
        Vector2 result = new Vector2();
        result.x = first.x + second.x;
        result.y = first.y + second.y;
        return result;
    }

    /**
     * 두 Vector2 뺄셈
     */
    public static Vector2 subtractVectors(Vector2 first, Vector2 second) {
        Vector2 result = new Vector2();
        result.x = first.x - second.x;
        result.y = first.y - second.y;
        return result;
    }

    /**
     * 제곱근 계산 (뉴턴법 10회 반복 근사)
     */
    public static int sqrtFixed(int x)
    {
        // Newton iteration for y*y/1024 = x: each step averages y with x/y in 1024 scale, starting
        // from the mean of x and 1024. It always runs ten steps with no convergence test. For x
        // 16384 the values go 8704, 5315, 4235, 4098, 4096. For x 0 the value halves from 512 down
        // to 0.
        int y = ((x + 1024) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        y = ((y + divFixedLong(x, y)) >> 1);
        return y;
    }

    /**
     * 각도 계산을 위한 아크탄젠트 테이블 생성
     */
    public static void initAtanTable() {
        // Entry i*10+j holds atan((i+1)/(j+1)) in whole degrees; the ratio is built in 1024 scale
        // and sinFixed is the arctangent helper. It needs the sinCoef values and atanScale to be
        // set first, which initMath does.
        atanTable = new byte[10 * 10];
        int cnt = 0;
        for(int i=0; i < 10; i++) {
            for(int j=0; j < 10; j++) {
                int angle = sinFixed(((i + 1) << 10) / (j + 1));
                // 도 단위로 반올림된 결과
                atanTable[cnt]=(byte)((mulFixed(angle, atanScale) + 5)>>10);
                cnt++;
            }
        }
    }

    private static byte[] atanTable;
    /**
     * Set by initMath to divFixed(184320, 3216), which is 58688, about 57.3 in 1024 scale.
     */
    private static int atanScale;   // 라디안을 도로 바꾸는 계수

    /**
     * sinTable[d] is the sine of d degrees in 1024 scale for d from 0 to 359; it stays null until
     * initMath or initSinTable runs.
     */
    public static short[] sinTable = null;
    /**
     * cosDeg reads sinTable shifted by this many degrees.
     */
    public static int cosOffset = 0;

    /**
     * 삼각 함수용 사인 테이블 초기화
     */
    public static void initSinTable() {
        cosOffset = 90;
        sinTable = new short[360];

        int M = 1024; // 고정소수점 1
        int radMuti = 57; // 1라디안당 도

        // Builds the sine values by rotating in one-degree steps of 1/57 radian: sin grows by
        // cos/57 and cos shrinks by sin/57. Both running values are kept multiplied by 57 to hold
        // precision.
        int curCosinValue = M * radMuti;
        int sinCalCount = 0;
        int tmpSinVal = 0;

        for(int i=0; i <= cosOffset; i++) {
            tmpSinVal = sinCalCount / radMuti;
            sinTable[i] = (short)tmpSinVal;
            curCosinValue -= tmpSinVal;

            sinCalCount += (curCosinValue / radMuti);
        }

        // The second quarter mirrors the first, since sin(90+i) equals sin(90-i); this loop also
        // sets index 180 from sinTable[0].
        for(int i = 1; i <= cosOffset; i++) {
            sinTable[i + cosOffset] = sinTable[cosOffset - i];
        }

        // The second half is the negated first half; index 180 was already set above.
        for(int i = 1; i < 180; i++) {
            sinTable[i+180] = (short)-sinTable[i];
        }
    }

    /**
     * sin 도 계산
     * return x int sin table
     */
    public static int sinDeg(int i) {
        while (i < 0) i += 360;
        // After the loop i is non-negative, so the modulo yields 0 to 359; -90 reads
        // sinTable[270].
        int arrayIndex = i % 360;
        return sinTable[arrayIndex];
    }


    /**
     * cos 도 계산
     * return x int sin table
     */
    public static int cosDeg(int i) {
        while (i < 0) i += 360;
        // cos(i) is read as sin(i + 90), so 0 reads index 90.
        int arrayIndex = (i + cosOffset) % 360;
        return sinTable[arrayIndex];
    }


    /**
     * Coefficients of the cubic used by cosFixed; they stay zero until initMath sets them.
     */
    private static int sinCoefA;
    private static int sinCoefB;
    private static int sinCoefC;
    private static int sinCoefD;

    /**
     * 고정소수점 값의 아크탄젠트(라디안) 근사치 반환
     */
    public static int sinFixed(int ang){
        // Arctangent computed as asin(x / sqrt(1 + x^2)) in 1024 scale, which keeps the argument
        // passed on below 1.0 in magnitude.
        return cosFixed( divFixed( ang, sqrtFixed( 1024+mulFixed(ang, ang) ) ) );
    }

    /**
     * 고정소수점 값의 아크사인(라디안) 근사치 반환
     */
    public static int cosFixed(int ang){
        // Works on |ang| and negates at the end, since arcsine is odd; the input is expected
        // within -1024 to 1024.
        boolean negative = false;
        if ( ang < 0 ) {
            negative = true;
            ang = -ang;
        }

        // Cubic in ang, evaluated in Horner form from the sinCoef values.
        int poly = mulFixed(mulFixed(mulFixed(sinCoefA, ang) + sinCoefB, ang) - sinCoefC, ang) + sinCoefD;
        // 1608 minus sqrt(1 - ang) times the cubic, all in 1024 scale. For ang 0 the cubic is 1608
        // and sqrtFixed(1024) is 1024, so the result is 0.
        int result = 1608 - mulFixed(sqrtFixed(1024 - ang), poly);

        // 음수 입력이면 부호 반전
        return negative ? -result : result;
    }

    /**
     * 삼각 함수를 위한 테이블과 계수 초기화
     */
    public static void initMath() {
        // Order matters: the sine table first, then the coefficients and atanScale, and only then
        // the atan table, because initAtanTable calls sinFixed and multiplies by atanScale.
        initSinTable();
        sinCoefA = -20;
        sinCoefB = 76;
        sinCoefC = 217;
        sinCoefD = 1608;
        atanScale = divFixed(184320, 3216);
        initAtanTable();
    }

    /**
     * 벡터 (x, y)의 각도(도) 계산
     */
    public static int atan2Deg(int x, int y) {
        // Zero components return fixed axis angles: x 0 gives 180 for negative y and 0 otherwise,
        // and y 0 gives 90 for negative x and 270 otherwise. Other directions are quantised and
        // looked up in the table.
        int i = 1;
        int j = 1;
        int x1, y1, z1;

        if(x == 0) {
            if(y < 0)i = 0;
            return (i == 0) ? 180 : 0;
        }
        else if(y == 0) {
            if(x < 0)j = 0;
            return (j == 0) ? 90 : 270;
        }

        if(y < 0)i = 0;
        if(x < 0)j = 0;

        // x1 and y1 become each component's share of |x|+|y| in tenths, from 0 to 9 since both are
        // non-zero. For x -3, y 5 the shares are 30/8 = 3 and 50/8 = 6.
        x1 = Math.abs(x);
        y1 = Math.abs(y);
        z1 = x1+y1;

        x1=(x1*10) / z1;
        y1=(y1*10) / z1;

        // The signs choose the quadrant: negative x with positive y reads row x1 directly, and the
        // other quadrants swap the indices and add 90, 180 or 270. For x -3, y 5 this reads
        // atanTable[36], the entry built from the ratio 4/7.
        if(j == 0 && i != 0) {
            return atanTable[x1*10+y1];
        }
        if(j == 0) {
            return atanTable[y1*10+x1] + 90;
        }
        if(i == 0) {
            return atanTable[x1*10+y1] + 180;
        }
        return atanTable[y1*10+x1] + 270;
    }



    /**
     * 두 숫자를 각각 오른쪽으로 5비트 시프트한 뒤 곱셈
     */
    public static int mulShifted(int bx, int by) {
        // Same 1024 scale as mulFixed, since (a/32)*(b/32) = a*b/1024; 1024 times 1024 gives 32*32
        // = 1024. Any magnitude under 32 becomes 0, or -1 when negative.
        return (bx >> 5) * (by >> 5);
    }

    /**
     * 10b 소수 정밀도 나눗셈 (long 연산, 0으로 나누면 원래 값 반환)
     */
    public static int divFixedLong(int v1, int v2) {
        @SuppressWarnings("unused")
		long var3;
        // Shifts in long so the numerator cannot overflow; a zero divisor returns v1 unchanged
        // instead of throwing.
        return (int) (v2 == 0 ? v1 : (var3 = (var3 = (long) v1) << 10) / (long) v2);
    }

    /**
     * 10b 소수 정밀도로 두 숫자 곱셈
     */
    public static int mulFixed(int v1, int v2)
    {
        // Zero returns early; otherwise the signs are removed so the shifts and masks below act on
        // non-negative values.
        if (v1 == 0 || v2 == 0) return 0;

        // 부호를 분리해 절댓값으로 곱한 뒤 반환 시 부호 복원
        boolean v1Negative = false;
        boolean v2Negative = false;

        if(v1 < 0) {
            v1Negative = true;
            v1 = -v1;
        }

        if(v2 < 0) {
            v2Negative = true;
            v2 = -v2;
        }

        // Splits each operand into an integer part (>>10) and a 10-bit fraction so no partial
        // product needs the full 64-bit result. Example 1536 * 2048: 2<<10 plus 512*2 plus 0 plus
        // 0 gives 3072.
        int product =
                ((((v1 >> 10) * (v2 >> 10)) << 10) +            // 정수부 * 정수부
                        (((v1 & 0x3ff)) * (v2 >> 10)) +                  // 소수부 * 정수부
                        ((v1 >> 10) * (v2 & 0x3ff)) +                  // 정수부 * 소수부
                        (((v1 & 0x3ff)) * (v2 & 0x3ff) >> 10));    // 소수부 * 소수부

        // The result is negative only when exactly one operand was.
        if((v1Negative ^ v2Negative) == true ) {
            product = -product;
        }

        return product;
    }

    /**
     * 10b 소수 정밀도로 두 숫자 나눗셈
     */
    public static int divFixed(int d1, int d2) {
        // Plain int arithmetic: |d1| must stay below 2^21 for the shift to fit, and a d2 of 0
        // throws ArithmeticException.
        return (d1 << 10) / d2;
    }

    /**
     * 두 점 사이의 각도 계산
     */
    public static int angleBetween(int v1, int v2, int v3, int v4)
    {
        // Angle of the vector from (v3, v4) to (v1, v2), in the atan2Deg convention.
        return atan2Deg((int) (v1 - v3), (int) (v2 - v4));
    }

    /**
     * 세 점의 회전 방향 판정 (같은 직선 위이면 거리로 판정)
     */
    public static int advanceFrame(int v1, int v2, int v3, int v4, int v5, int v6) {
        int v1x, v1y, v2x, v2y;

        // The sign of the cross product of the vectors from (v1,v2) to the other two points gives
        // 1 for one turning side and -1 for the other. With base (0,0), (1024,0) and (0,1024), the
        // cross product is 1024 - 0 > 0, so the result is 1.
        v1x = v3 - v1;
        v1y = v4 - v2;
        v2x = v5 - v1;
        v2y = v6 - v2;

        int resRet = 0;

        if (mulShifted(v1x, v2y) > mulShifted(v1y, v2x)) {
            resRet = 1;
        } else if (mulShifted(v1x, v2y) < mulShifted(v1y, v2x)) {
            resRet = -1;
        } else {
            // Collinear points: same direction (both component products non-negative) gives 1 when
            // the first point is nearer and 0 otherwise, and opposite directions give -1.
            if (mulShifted(v1x, v2x) >= 0 && mulShifted(v1y, v2y) >= 0) {
                if (mulShifted(v1x, v1x) + mulShifted(v1y, v1y) < mulShifted(v2x, v2x) + mulShifted(v2y, v2y)) {
                    resRet = 1;
                } else {
                    resRet = 0;
                }
            } else {
                resRet = -1;
            }
        }
        return resRet;
    }

    /**
     * Loaded by loadOverlay and drawn by drawOverlay; while it is null nothing is drawn.
     */
    public static GameImage overlaySprite;

    /**
     * PNG 데이터의 PLTE 청크를 주어진 청크로 교체
     */
    public static byte[] replaceChunk(byte[] data, byte[] chunk) {
        // chunk must be complete, with its own length, type and CRC fields, because it replaces
        // the whole old chunk including those 12 bytes.
        int LOADFILE_SIZE = 12;
        int FI_CRC = -1;
        int FIRST_PLTELENGTH = 37;
        int CHUNK_CRC_LENGTH = 4;

        // 1. 전달받은 이미지에서 PLTE 위치 파악
        int CHUNK_POS = FIRST_PLTELENGTH;
        for(int i = 0; i < data.length - CHUNK_CRC_LENGTH; i++) {
            // Looks for the four-byte PLTE type tag; if none is found CHUNK_POS stays at 37.
            if (data[i] == 80 && data[i+1] == 76 && data[i+2] == 84 && data[i+3] == 69) {
                CHUNK_POS = i;
                break;
            }
        }

        // The chunk's big-endian 4-byte length field sits just before its type tag.
        int CHUNK_POS_SIZE = CHUNK_POS - CHUNK_CRC_LENGTH;

        // 2. 기존 PLTE 청크의 길이 읽기
        int FIRST_PLTE_LENGTH = (data[CHUNK_POS_SIZE] & 0xff) << 24 |
                (data[CHUNK_POS_SIZE+1] & 0xff) << 16 |
                (data[CHUNK_POS_SIZE+2] & 0xff) << 8 |
                (data[CHUNK_POS_SIZE+3] & 0xff);

        // Masking with -1 leaves the length unchanged.
        int CHUNK_LENGTH = FIRST_PLTE_LENGTH & FI_CRC;

        // 3. 길이, 타입, CRC 필드 포함
        CHUNK_LENGTH += LOADFILE_SIZE;

         // 4. 원본 이미지와 새 PLTE 청크를 결합
        byte[] finishImage = new byte[data.length - CHUNK_LENGTH + chunk.length];

        // Copies the prefix, then the new chunk, then everything after the old chunk. With the tag
        // at 37 and a length of 48, the old chunk spans bytes 33 to 92, so the output is
        // data[0..33), then chunk, then data from 93.
        System.arraycopy(data, 0, finishImage, 0, CHUNK_POS_SIZE);
        System.arraycopy(chunk, 0, finishImage, CHUNK_POS_SIZE, chunk.length);
        System.arraycopy(data, CHUNK_POS_SIZE+CHUNK_LENGTH, finishImage, CHUNK_POS_SIZE+chunk.length, data.length - (CHUNK_POS_SIZE+CHUNK_LENGTH));

        return finishImage;
    }

    /**
     * Per-slot storage indexed by the slot ids from resolveStrings: spriteFrames holds the images,
     * frameData the animation tables, and frameOffsetX/Y the two header shorts. frameOffsetX of -1
     * marks an empty slot.
     */
    public static GameImage[][] spriteFrames = null;
    /**
     * frameData[slot][anim] layout: [0] is the entry count and [1] the end mode (1 loop, 2 still,
     * 3 invert), followed by three bytes per entry: duration, sprite index and draw flag.
     */
    public static byte[][][] frameData;
    public static short[] frameOffsetX;
    public static short[] frameOffsetY;

    /**
     * Packed animation state read by advanceFrameState and drawFrame: bits 0-7 hold the elapsed
     * ticks in the current entry, bits 8-15 the byte offset of that entry (2 + 3*entry), and bits
     * 16-23 the animation index.
     */
    public static int fieldMaskLow = 0xff; // 000FF
    public static int fieldMaskMid = 0xff00; // 00FF0
    public static int fieldMaskHigh = 0xff0000; // FF000
    /**
     * Bit 24 is the playback direction; 1 steps backwards through the entries.
     */
    public static int fieldMaskTop = 0x1000000;
    /**
     * Bit 25 is set in advanceFrameState's result when an end was reached during that call.
     */
    public static int flagMirror = 0x2000000;
    /**
     * Bit 26 makes advanceFrameState return the state unchanged, and bit 27 makes drawFrame draw
     * nothing.
     */
    public static int flagSkip = 0x4000000;
    public static int flagHidden = 0x8000000;
    public static int shiftOffset = 0;
    public static int shiftFrame = 8;
    public static int shiftSprite = 16;
    public static int shiftFlip = 24;

    public static void allocFrames(int count) {
        // Replaces all slot arrays, dropping any loaded sprites.
        spriteFrames = new GameImage[count][];
        frameData = new byte[count][][];
        frameOffsetX = new short[count];
        frameOffsetY = new short[count];

        // 빈 슬롯을 -1로 표시
        for(int i = 0; i < count; i++) {
            // -1 marks a free slot; freeFrame restores the same mark.
            frameOffsetX[i] = -1;
        }
    }

    public static void freeFrames() {
        spriteFrames = null;
        frameData = null;
        frameOffsetX = null;
        frameOffsetY = null;
    }

    /**
     * PAK 리소스에서 스프라이트 이미지와 애니메이션 데이터를 읽어 슬롯 id에 저장
     */
    public static final void loadSpriteFrames(int id, int spriteId, int[] resids, int[] residxs, String[] src) {
        try {
            // Reads a pak resource in this order: header, optional palette-swap table, images by
            // type, optional animation tables, then palette-swapped copies. Any exception is
            // swallowed, leaving the slot partly filled.
            MainCanvas.spinLogo();

            byte[] data = MainCanvas.loadPakResource(spriteId);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            // meta0 bits: the low three hold the image type, 0x08 means animation tables follow,
            // and 0x60 equal to 0x20 means a palette-swap table follows.
            int meta0 = dis.readByte();

            int nSprites = dis.readByte();
            // spriteShift is the size of the image array; it differs from nSprites only when a
            // palette-swap table adds slots for recoloured copies.
            int spriteShift = nSprites;

            frameOffsetX[id]= dis.readShort();
            frameOffsetY[id] = dis.readShort();

            // 팔레트 교체 정보
            int nVirtualSprites = -1;
            byte[] patch = null;
            // Palette-swap header: the total slot count, then nVirtualSprites, then
            // nVirtualSprites*nSprites bytes of palette indices.
            if ((meta0 & 0x60) == 0x20) {
                spriteShift = dis.readByte();
                nVirtualSprites = dis.readShort();
                patch = new byte[nVirtualSprites*nSprites];
                dis.readFully(patch);
            }

            spriteFrames[id] = new GameImage[spriteShift];
            int ftype = (meta0 & 0x07); // 스프라이트 유형

            // 유형 7은 이미지 데이터 없음
            if (nSprites != 0 && ftype != 0x07) {
                // 공유 데이터의 인덱스
                if(ftype == 0x06) {
                    // Type 6 shares another slot's images: the parent number becomes "I" plus two
                    // base-26 letters (27 gives "Ibb"), and the slot registered under that name in
                    // src is reused.
                    int parParent = dis.readInt();
                    // 원본을 결정하기 위한 스프라이트 조회
                    String BS1 = "I" + ((char)('a' + parParent / 26));
                    String BS2 = BS1 + (char)('a' + parParent % 26);
                    for (int i = 0; i < src.length; ++i) {
                        if(!src[i].equals(BS2)) continue;
                        // The array object itself is shared, so writes into either slot's image
                        // array affect both; if no name matches, the slot keeps its empty array.
                        spriteFrames[id] = spriteFrames[resids[residxs[i]]];
                        break;
                    }
                }
                // 개별 리소스의 프레임
                else if (ftype == 0x03) {
                    for (int i=0;i<nSprites;++i) {
                        // Type 3 loads image i from resource spriteId + i, using a different
                        // GameImage factory when palette-swap slots exist.
                        if (spriteShift != nSprites) {
                            spriteFrames[id][i]=GameImage.fromResource(spriteId+i);
                        }
                        else {
                            spriteFrames[id][i]=new GameImage(spriteId+i);
                        }
                    }
                }
                // 단일 스프라이트 시트
                else if (ftype == 0x02) {
                    // Type 2 holds one length-prefixed sheet image, cut into frames using the two
                    // header shorts.
                    int nBytes = dis.readInt();
                    byte[] sheetData = new byte[nBytes];
                    dis.readFully(sheetData);
                    GameImage spriteSheet = new GameImage(sheetData, 0, nBytes);
                    // 스프라이트 시트를 개별 프레임으로 분리
                    spriteFrames[id] = spriteSheet.splitFrames(frameOffsetX[id], frameOffsetY[id]);
                }
                // 다중 스프라이트
                else if (ftype == 0x01) {
                    // Type 1 stores each image length-prefixed, one after another.
                    for (int spriteIdx = 0; spriteIdx < nSprites; spriteIdx++) {
                        int nBytes = dis.readInt();
                        byte[] spriteData = new byte[nBytes];
                        dis.readFully(spriteData);
                        if (spriteShift != nSprites) {
                            spriteFrames[id][spriteIdx] = GameImage.fromBytes(spriteData, 0, nBytes);
                        }
                        else {
                            spriteFrames[id][spriteIdx] = new GameImage(spriteData, 0, nBytes);
                        }
                    }
                }
            }

            // Type 7 never reads animation tables, even when bit 0x08 is set.
            boolean hasFrameDataFlag = (meta0 & 0x07) != 0x07 && (meta0 & 0x08) == 0x08;

            if (hasFrameDataFlag) {
                // 애니메이션별 프레임 데이터: [0] 항목 수, [1] 반복 방식, 이후 항목당 3바이트
                int nAnims = dis.readByte();
                frameData[id] = new byte[nAnims][];
                for (int animIdx = 0; animIdx < nAnims; animIdx++) {
                    int frameCount = dis.readByte();
                    // Two header bytes plus three per entry; the count is stored at [0], and the
                    // mode byte and entries are read in after it.
                    int dataLength = 2 + frameCount * 3;
                    frameData[id][animIdx] = new byte[dataLength];
                    frameData[id][animIdx][0] = (byte) frameCount;
                    dis.readFully(frameData[id][animIdx], 1, dataLength - 1);
                }
            }
            dis.close();

            // 팔레트를 교체한 프레임 생성
            if (nSprites != spriteShift) {
                // Recoloured copies fill slots nSprites, nSprites+1 and so on, in the order their
                // flagged entries are met.
                byte realSprites = (byte) nSprites;
                for (int anim = 0; anim < frameData[id].length; anim++) {
                    // State pointing at entry 0 of this animation, used only to look up that
                    // entry's sprite number.
                    int virtualFrame = packFrameIndex(anim);
                    byte nFrames = frameData[id][anim][0];
                    for (int frame = 0; frame < nFrames; frame++) {
                        int frameFlag = getFrameFlag(id, anim, frame);

                        // 플래그 8: 팔레트 교체가 필요한 항목
                        if (frameFlag == 0x08) {
                            int originalSpriteIndex = getSpriteEntry(id, anim, frame);
                            // The palette index is patch[sprite of entry 0 * nVirtualSprites], so
                            // every flagged entry in one animation gets the same chunk from
                            // LevelScreen.paletteChunks.
                            byte narrowTileIndex = patch[frameEntryIndex(id, virtualFrame) * nVirtualSprites];
                            byte[] originalData = spriteFrames[id][originalSpriteIndex].data;
                            byte[] patchedData = replaceChunk(originalData, LevelScreen.paletteChunks[narrowTileIndex]);
                            GameImage newFrame = new GameImage(patchedData);
                            // The entry is repointed at the new image and its flag cleared, so it
                            // is not recoloured again.
                            spriteFrames[id][realSprites] = newFrame;
                            setSpriteEntry(id, anim, frame, realSprites);
                            setFrameFlag(id, anim, frame, (byte)0);
                            ++realSprites;
                        }
                    }
                }

                // 원본 이미지 데이터 삭제
                for (int sprite = 0; sprite < spriteFrames[id].length; sprite++) {
                    // The encoded bytes are cleared only after all copies are made, because
                    // replaceChunk reads them above.
                    if (spriteFrames[id][sprite].data != null) {
                        spriteFrames[id][sprite].clearData();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public static final void freeFrame(int index) {
        // Clears only this slot's references and marks it free; a slot sharing the same image
        // array through type 6 keeps it.
        spriteFrames[index] = null;
        frameData[index]=null;
        frameOffsetX[index]=-1;
        frameOffsetY[index]=-1;
    }

    public static final int packFrameIndex(int flags) {
        // State for entry 0 of the animation given as the argument, running forward with 0
        // elapsed.
        return packFrame(flags, 0);
    }

    public static final int packFrame(int spriteIndex, int offset) {
        // spriteIndex goes into the animation field and offset into the direction bit; the entry
        // offset starts at 2 and the elapsed ticks at 0.
        return offset<<shiftFlip | spriteIndex<<shiftSprite | 2<<shiftFrame | 0<<shiftOffset;

    }

    public static final int withFrameOffset(int flags, int offset) {
        // Jumps to entry offset (byte offset offset*3 + 2) with the elapsed ticks reset to 0; the
        // animation, direction and flag bits are kept.
        return (flags & ~(fieldMaskMid | fieldMaskLow)) | ((offset*3) + 2)<<shiftFrame;
    }

    public static final int frameCount(int index) {
        // Number of animations in the slot, or 0 when it has no tables.
        if(frameData[index] == null) { return 0; }
        return frameData[index].length;
    }

    /**
     * 경과 시간만큼 애니메이션 상태를 진행
     */
    public static final int advanceFrameState(int index, int frame, int offset) {
        // offset is the number of ticks to add; the loop below spends one entry duration per step,
        // moving one entry in the current direction.
        if ((frame & flagSkip) == flagSkip) { return frame; }

        int dframe = (frame & fieldMaskLow) >> shiftOffset;
        int dframe2 = (frame & fieldMaskMid) >> shiftFrame;
        int dframe3 = (frame & fieldMaskHigh) >> shiftSprite;
        int dframe4 = (frame & fieldMaskTop) >> shiftFlip;

        // An entry with duration 0 holds the animation where it is.
        if(frameData[index][dframe3][dframe2+0] == 0) {
            return frame;
        }

        // The entry count, used to detect running past either end.
        byte BS1 = frameData[index][dframe3][0];

        int rem = dframe + offset;
        // The elapsed ticks must fit the 8-bit field, so overflow is clamped to exactly the
        // current duration, which leaves the state at the end of this entry without stepping.
        if (rem > 255) {
            rem = frameData[index][dframe3][dframe2+0];
        }

        boolean flip = false;

        // Each pass moves past one entry, and the next pass compares against the new entry's
        // duration.
        while (rem > frameData[index][dframe3][dframe2+0]) {
            rem -= frameData[index][dframe3][dframe2+0];

            int oldFrame = dframe2;
            // Moving forward past the last entry, or backward before the first, counts as reaching
            // an end.
            if (dframe4 == 0) {
                dframe2 += 3;
                if ((dframe2 - 2) / 3 >= BS1) {
                    flip = true;
                }
            } else {
                dframe2 -= 3;
                if (dframe2 < 2) {
                    flip = true;
                }
            }

            // 끝에 도달하면 반복 방식에 따라 처리
            if (flip) {
                switch (frameData[index][dframe3][1]) {
                    // 루프
                    case 0x01:
                        // Loop wraps within 3*count bytes. With 4 entries, offset 11 steps to 14,
                        // and (14-2) % 12 = 0 brings it back to offset 2, entry 0.
                        dframe2 = (dframe2 - 2) % (3 * BS1);
                        if (dframe2 < 0) { dframe2 += 3 * BS1; }
                        dframe2 += 2;
                        break;
                    // Still
                    case 0x02:
                        // Still returns to the entry before the step, so the remaining ticks keep
                        // being measured against its duration.
                        dframe2 = oldFrame;
                        break;
                    // Invert
                    case 0x03: {
                        // Invert reflects the overshoot back inside the range and flips direction.
                        // With 4 entries, offset 14 gives 12 % 18 = 12 > 9, so 18 - 12 = 6, offset
                        // 8, entry 2, now running backward.
                        int span = 2 * (BS1 - 1) * 3;
                        dframe2 = (dframe2 - 2) % span;
                        if (dframe2 < 0) { dframe2 = -dframe2; }
                        if (dframe2 > span / 2) { dframe2 = span - dframe2; }
                        dframe2 += 2;
                        dframe4 = 1 - dframe4;
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // flagMirror is set if any end was reached during this call; the input's hidden bit is not
        // carried into the result.
        return (flip ? flagMirror : 0) | dframe4<<shiftFlip | dframe3<<shiftSprite | dframe2<<shiftFrame | (rem<<shiftOffset);
    }

    public static final boolean isMirrored(int flags) {
        return (flags & flagMirror) == flagMirror;
    }

    public static final int frameEntryIndex(int flags) {
        // Entry index from the byte offset: (offset - 2) / 3.
        return (((flags & fieldMaskMid) >> shiftFrame) - 2)/3;
    }

    public static final int frameEntryIndex(int index, int flags) {
        // Returns the current entry's sprite-index byte, not an entry index.
        int dframe3 = (flags & fieldMaskHigh) >> shiftSprite;
        int dframe2 = (flags & fieldMaskMid) >> shiftFrame;

        return frameData[index][dframe3][dframe2+1*1];
    }

    public static final int spriteIndexOf(int flags) {
        return (flags & fieldMaskHigh) >> shiftSprite;
    }

    public static final void drawFrame(Graphics dv, int index, int flags, int ox, int oy) {
        // The hidden state draws nothing; otherwise the entry's sprite index and its third byte go
        // to GameImage.drawAt.
        if ((flags & flagHidden) == flagHidden) { return; }

        int dframe3 = (flags & fieldMaskHigh) >> shiftSprite;
        int dframe2 = (flags & fieldMaskMid) >> shiftFrame;
        byte sp = frameData[index][dframe3][dframe2+1*1];
        byte fl = frameData[index][dframe3][dframe2+1*2];
        if(spriteFrames[index][sp] != null)
            spriteFrames[index][sp].drawAt( dv, ox, oy, fl );
    }

    public static final int getSpriteEntry(int index, int frame, int entry) {
        // An entry of -1 reads as sprite -1; otherwise the second byte of that entry is returned.
        if(entry==-1){ return -1; }
        return frameData[index][frame][entry*3+2+1];
    }

    public static final void setSpriteEntry(int index, int frame, int entry, byte value) {
        if(entry==-1){ return; }
        frameData[index][frame][entry*3+2+1] = value;
    }

    public static final int getFrameFlag(int index, int frame, int entry) {
        if(entry==-1){ return 0; }
        // Third byte of the entry; 0x08 marks a palette-swap entry for loadSpriteFrames.
        return frameData[index][frame][entry*3+2+2];
    }

    public static final void setFrameFlag(int index, int frame, int entry, byte value) {
        if(entry==-1){ return; }
        frameData[index][frame][entry*3+2+2] = value;
    }

    public static final void drawFrameSprite(Graphics dv, int index, int frame, int ox, int oy) {
        // Always reads animation 0, with frame used as an entry index.
        int dframe2 = frame*3+2;
        byte sp = frameData[index][0][dframe2+1*1];
        byte fl = frameData[index][0][dframe2+1*2];
        if(spriteFrames[index][sp] != null)
            spriteFrames[index][sp].drawAt( dv, ox, oy, fl );
    }

    public static final void drawSpriteFrame(Graphics dv, int index, int frame, int x, int y) {
        // Draws by direct image index, bypassing the animation tables.
        spriteFrames[index][frame].draw( dv, x, y );
    }

    public static final void drawSpriteFrameAt(Graphics dv, int index, int frame, int x, int y, int flip) {
        spriteFrames[index][frame].drawAt( dv, x, y, flip );
    }

    public static final int getFlipFlag(int flags) {
        // The direction bit read and written by advanceFrameState: 0 is forward and 1 backward.
        return (flags & fieldMaskTop) >> shiftFlip;
    }

    public static final int setFlipFlag(int flags, int flip) {
        return (flags & ~fieldMaskTop) | (flip << shiftFlip);
    }

    /**
     * State of the single shared pixel buffer; a bufferStride of 0 makes drawRGB repeat one row.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferStride;
    public static int bufferAlpha;
    public static int[] pixelBuffer;

    /**
     * 픽셀 버퍼 생성 (이미지가 없으면 단색 한 줄을 만들어 stride 0으로 반복)
     */
    public static void createPixelBuffer(int width, int height, int color, GameImage source) {
        bufferWidth = width;
        bufferHeight = height;
        // Without an image only one row is allocated, and stride 0 reuses it for every row.
        if (source == null) {
            pixelBuffer = new int[width];
            for (int i = 0; i < pixelBuffer.length; i++) {
                pixelBuffer[i] = 0xff000000 | color;
            }
            bufferStride = 0;
            return;
        }
        pixelBuffer = new int[width * height];
        // Copies the top-left width-by-height pixels, so the image must be at least that large.
        source.image.getRGB(pixelBuffer, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
        bufferStride = bufferWidth;
    }

    public static void clearPixelBuffer() {
        pixelBuffer = null;
        bufferWidth = 0;
        bufferHeight = 0;
        bufferStride = 0;
    }

    /**
     * 불투명 픽셀의 알파 값을 단계에 맞춰 설정
     */
    public static void setPixelBufferAlpha(int level, int steps) {
        if (pixelBuffer != null) {
            // Level 0 makes drawPixelBuffer draw nothing and leaves the pixels unchanged.
            bufferAlpha = level;
            if (bufferAlpha != 0) {
                // The integer division runs first: with 4 steps and level 2, 255/4 = 63, times 2
                // gives 126.
                int alpha = 255 / steps * level;
                int length = pixelBuffer.length;
                for (int i = 0; i < length; i++) {
                    int pixel = pixelBuffer[i];
                    // Pixels with zero alpha stay transparent; any other pixel's alpha byte is
                    // replaced, so repeated calls set the level instead of compounding it.
                    if (pixel >> 24 != 0) {
                        pixelBuffer[i] = (pixel & 0xffffff) + (alpha << 24);
                    }
                }
            }
        }
    }

    public static void drawPixelBuffer(Graphics g, int x, int y) {
        if (pixelBuffer != null && bufferAlpha != 0) {
            // The clip is reset to 176 by 220 first, so an earlier clip does not cut the buffer.
            g.setClip(0, 0, 176, 220);
            g.drawRGB(pixelBuffer, 0, bufferStride, x, y, bufferWidth, bufferHeight, true);
        }
    }

    public static void loadOverlay() {
        overlaySprite = new GameImage(65542);
    }

    /**
     * Four circle frames of decreasing opacity built by createFadeFrames.
     */
    public static int[][] fadeFrames;

    // Streams

    private static Player[] soundPlayers;
    /**
     * The players last started for music and for effects, used by stopSound and isBgmPlaying.
     */
    private static Player bgmPlayer, sfxPlayer;

    // 사운드 리소스 ID
    private static final int[] midiResourceIds = { // MIDI 리소스 ID
        65548, 65549, 65550, 65551
    };
    /**
     * soundPlayers holds the MIDI players at 0-3 and these WAV players from 4 on, so any index
     * above 3 is an effect.
     */
    private static final int[] wavResourceIds = { // WAV 리소스 ID
        65552, 65553, 65554, 65555,
        65556, 65557, 65558, 65559,
        65560, 65561, 65562, 65563,
        65564, 65565
    };

    /**
     * Per music track: true plays it looped and keeps it in pendingKey for resuming.
     */
    private static final boolean[] loopFlags = {
        true, true, true, true
    };

    /**
     * Maps playSound's argument to a player index; it is the identity over all 18 players.
     */
    private static final int[] soundIndexMap = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
    };

    // Demo

    private static int demoMode;
    /**
     * Read from ms-demoMode in mode 1; a value of 2 enables the URL menu in modes 3 and 4, and any
     * non-zero value makes hasDemo true.
     */
    private static int demoType;
    private static String demoUrl;
    private static GameImage demoImage;
    private static MenuList demoMenu;

    /**
     * 데모 모드 설정
     */
    public static void setDemoMode(int mode) {
        demoMode = mode;

        // Mode 1 only records the type; a non-numeric property makes Integer.valueOf throw out of
        // this method.
        if(demoMode == 1) {
            String s;
            if((s=MainCanvas.getAppProperty2("ms-demoMode")) != null) {
                demoType = Integer.valueOf(s).intValue();
            }
        } else if(demoMode == 2) {
            // Mode 2 starts a countdown of 60 and sets MainCanvas.state to 20.
            MainCanvas.setCountdown(60);
            MainCanvas.state = 20;
        } else if(demoMode == 3 || demoMode == 4) {
            // Modes 3 and 4 show the demo notice; the URL is read once and kept until
            // resetDemo(true).
            if(demoUrl == null)
                demoUrl = MainCanvas.getAppProperty2("ms-demoUrl");

            if(demoType == 2 && demoUrl != null) {
                // The labels are the very MainCanvas.texts strings that onDemoAction compares by
                // reference.
                demoMenu = new MenuList(MainCanvas.texts[93], new String[]{ MainCanvas.texts[19], MainCanvas.texts[20] }, 0);
            }

            // demo.png is read once; any failure leaves demoImage null, which leads to the text
            // notice below.
            if(demoImage==null){
                try {
                    ByteArrayOutputStream bold = new ByteArrayOutputStream();

                    // Open the image resource
                    InputStream in = ((Object) MainCanvas.resourceOwner).getClass().getResourceAsStream("demo.png");

                    // Read the image data into the buffer
                    int data;
                    // Read byte by byte into a growable buffer, because the stream length is not
                    // known in advance.
                    while ((data = in.read()) != -1) {
                        bold.write(data);
                    }

                    // Close the input stream
                    in.close();

                    byte[] imageData = bold.toByteArray();
                    if (imageData != null) {
                        demoImage = new GameImage(imageData);
                    }
                } catch (Exception e) {
                }
            }

            // 데모 이미지가 없으면 텍스트 메뉴로 안내
            if(demoImage == null) {
                String sm;
                // Text notice: message 91 with the URL upper-cased, or message 92 when there is no
                // URL. Backing out goes to the demo menu if one exists, else to the main menu.
                if(demoUrl != null) {
                    sm = MainCanvas.formatText(91, new String[]{demoUrl.toUpperCase()});
                } else {
                    sm = MainCanvas.texts[92];
                }

                state.currentMenu=null;
                state.setMenu(MainCanvas.createTextMenu(MainCanvas.texts[48], sm, null, (demoMenu != null) ? demoMenu : state.mainMenu));
            } else {
                // Image found: langIndex 0 selects the image view, and MainCanvas.state becomes
                // 30.
                state.langIndex=0;
                MainCanvas.state = 30;
            }
        }
    }

    /**
     * 게임 엔진 데모 리셋
     */
    public static void resetDemo(boolean full) {
        // Only a full reset clears the cached image, URL and menu; demoType and demoMode are kept.
        if(full) {
            demoImage = null;
            demoUrl = null;
            demoMenu = null;
        }
    }

    /**
     * 데모 유형이 설정되었는지 여부
     */
    public static boolean hasDemo() {
        return (demoType != 0);
    }

    /**
     * 데모 관련 객체 반환
     */
    public static Object getDemoState(int type) {
        // Type 1 returns the demo menu, which may be null; every other type gives null.
        switch(type) {
            case 1: return demoMenu;
        }
        return null;
    }

    /**
     * 현재 데모에서 선택한 액션에 응답
     */
    public static void onDemoAction(int action, String label) {
        switch(action) {
            case 1:
                // Labels are compared by reference, so an equal but separate String matches
                // neither branch.
                if(label==MainCanvas.texts[19]) {
                    state.openUrl(demoUrl);
                } else if(label==MainCanvas.texts[20]) {
                    resetDemo(true);
                    state.placeBet(-2, (int[]) null);
                    state.setMenu(state.mainMenu);
                }
            break;
        }
    }

    /**
     * 데모 화면 입력 처리
     */
    public static void updateDemo() {
        // langIndex 0 is the image view and 1 is the demo menu.
        if(state.langIndex == 0) {
            // Key 64 opens the menu when one exists; otherwise it leaves the demo through
            // placeBet(-2, null).
            if(MainCanvas.wasPressed(64)) {
                if(demoType == 2 && demoMenu != null) {
                    state.setMenu(demoMenu);
                    MainCanvas.state = 30;
                    state.langIndex=1;
                } else {
                    resetDemo(true);
                    state.placeBet(-2, (int[]) null);
                }
            }
        } else {
            // Key 128 returns to the image; any other input goes to the menu.
            if(MainCanvas.wasPressed(128)) {
                state.langIndex=0;
            } else {
                state.handleInput();
            }
        }
    }

    /**
     * 데모 화면 렌더링
     */
    public static void renderDemo(Graphics dv) {
        if(state.langIndex == 0) {
            MainCanvas.fillBackground(dv, 0);
            // The image is then centred in 176 by 220, so a 120-wide image lands at x (176-120)>>1
            // = 28.
            if(demoImage != null)
                demoImage.draw(dv, (176-demoImage.width)>>1, (220-demoImage.height)>>1);
            state.paintSoftKeys(dv, 2);
        } else {
            state.paintMenu(dv);
        }
    }

    public static void drawOverlay(Graphics g) {
        // Draws four copies side by side from x 0, each one image width further right.
        if(overlaySprite != null) {
            g.setClip(0, 0, 176, 220);
            overlaySprite.draw(g, 0, 0);
            overlaySprite.draw(g, overlaySprite.width, 0);
            overlaySprite.draw(g, overlaySprite.width<<1, 0);
            overlaySprite.draw(g, overlaySprite.width*3, 0);
        }
    }

    /**
     * 둥근 사각형 또는 원 모양 바깥을 반투명으로 채운 마스크 생성
     */
    public static final void createRoundImage(int dw, int dh, int stroke, int type, int alpha) {
        // Draws the shape in black on a new mutable image, which MIDP fills with white. The
        // shape's pixels then get the translucent colour and all others become fully transparent.
        // A type other than 0 or 1 draws nothing, so the whole mask ends up transparent.
        Image bi = Image.createImage(dw, dh);
        roundImageWidth = dw;
        roundImageHeight = dh;

        Graphics bGr = bi.getGraphics();

        // 검은색
        GraphicsUtil.setColor(bGr, 0);
        switch(type) {
            case 0: // 사각형
                bGr.fillRoundRect(0, 0, dw, dh, stroke, stroke);
                break;
            case 1: // 원
                bGr.fillArc(0, 0, dw, dh, 0, 360);
                break;
            default:
                break;
        }

        roundImagePixels = new int[dw*dh];
        // Replaces any previous mask, sized to this call's dimensions.
        bi.getRGB(roundImagePixels, 0, dw, 0, 0, dw, dh);

        for(int i=0; i < roundImagePixels.length; i++) {
            // Black pixels inside the shape get the given alpha with a fixed colour; white pixels
            // outside become 0x00FFFFFF, which is fully transparent.
            if((roundImagePixels[i] & 0xFFFFFF) == 0) {
                    roundImagePixels[i] = ((alpha<<24) | 0x4781);
            }
            else {
                roundImagePixels[i] = 0x00FFFFFF;
            }
        }
    }
    public static final void clearRoundImage() {
        // The width and height keep their old values, so drawRoundImage must not run again until a
        // new mask is built.
        if(roundImagePixels != null) {
            roundImagePixels = null;
        }
    }
    public static final void drawRoundImage(Graphics g, int x, int y) {
        g.drawRGB( roundImagePixels, 0, roundImageWidth, x, y, roundImageWidth, roundImageHeight, true );
    }

    /**
     * 점점 투명해지는 원 모양 프레임 4개 생성
     */
    public static final void createFadeFrames(int size, int hSize) {
        // A green circle on black is drawn once and read into frame 0 as the mask; each frame is
        // then recoloured in turn.
        Image bi = Image.createImage( size, size );

        Graphics bGr = bi.getGraphics();
        GraphicsUtil.setColor( bGr, 0x000000 );
        bGr.fillRect(0, 0, size, size);

        GraphicsUtil.setColor(bGr, 0xFF00);
        int step = 17;
        int alpha = 102;

        bGr.fillArc(0, 0, size, size, 0, 360);

        fadeFrames = new int[4][size*size];

        bi.getRGB(fadeFrames[0], 0, size, 0, 0, size, size);

        for(int f = 0; f < fadeFrames.length; f++) {
            // Alpha drops by 17 per frame from 102, giving 85, 68, 51 and 34.
            int ca = alpha-(f+1)*step;
            for(int i=0; i < fadeFrames[f].length; i++) {
                // Each pixel is copied to the next frame before it is overwritten, so every frame
                // starts from the original circle mask.
                if(f<fadeFrames.length-1) {
                    fadeFrames[f+1][i] = fadeFrames[f][i];
                }

                // Circle pixels take this frame's alpha, with hSize ORed in as the colour bits;
                // black pixels become transparent.
                if( (fadeFrames[f][i] & 0xFFFFFF) > 0) {
                    fadeFrames[f][i] = ((ca<<24) | hSize);
                }
                else {
                    fadeFrames[f][i] = 0x00FFFFFF;
                }
            }
        }
    }
    public static final void drawFadeFrame(Graphics g, int x, int y, int size, int f) {
        // f must be 0 to 3, and size must match the value given to createFadeFrames.
        g.drawRGB( fadeFrames[f], 0, size, x, y, size, size, true );
    }

    public static void drawTriangle(Graphics dv, int xa, int ya, int xb, int yb, int xc, int yc) {
        dv.fillTriangle(xa, ya, xb, yb, xc, yc);
    }

    public static void loadSounds() {
        try {
            // MIDI players fill indices 0-3 and WAV players follow, each realized and prefetched
            // up front. Any exception stops the loading and leaves the remaining players null.
            soundPlayers = new Player[midiResourceIds.length + wavResourceIds.length];
            for(int i=0;i<midiResourceIds.length;++i) {
                MainCanvas.spinLogo();
                soundPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(MainCanvas.loadPakResource(midiResourceIds[i])), "audio/midi");
                soundPlayers[i].realize();
                soundPlayers[i].prefetch();
            }
            int offset=midiResourceIds.length;
            for(int i=0;i<wavResourceIds.length;++i) {
                MainCanvas.spinLogo();
                soundPlayers[offset+i] = Manager.createPlayer(new ByteArrayInputStream(MainCanvas.loadPakResource(wavResourceIds[i])), "audio/x-wav");
                soundPlayers[offset+i].realize();
                soundPlayers[offset+i].prefetch();
            }
        } catch(Exception ex) {
        }
    }

    public static void playSound(int index) {
        int i = soundIndexMap[index];

        // A music track (0-3) is recorded in pendingKey before the on/off check, so isSoundReady
        // can start it later, and a non-looping track records -1. An effect is dropped while the
        // previous effect is still playing.
        if(i < 4) {
            MainCanvas.pendingKey=(byte)(loopFlags[i] ? i : -1);
        } else {
            // 효과음이 재생 중이면 무시
            if(sfxPlayer != null && sfxPlayer.getState() == Player.STARTED) {
                return;
            }
        }

        // With music off or the canvas frozen nothing plays, but pendingKey has already been set.
        if(!MainCanvas.musicOn || MainCanvas.frozen) {
            return;
        }

        try {
            VolumeControl vc=null;
            // Stops only the current player of the same kind, music or effect.
            stopSound(i>3);
            Player p = soundPlayers[i];
            // Looping music repeats forever (-1); everything else plays once.
            p.setLoopCount((i<4) ? (((loopFlags[i]) ? -1 : 1 )) : 1);
            // Effects play at volume 80 and music at 90, when the player offers a VolumeControl.
            if ( (vc = (VolumeControl)p.getControl("VolumeControl")) != null) vc.setLevel((i>3) ? 80 : 90);
            p.start();

            if(i>3) {
                sfxPlayer=p;
            } else {
                bgmPlayer=p;
            }
        } catch(Exception ex) {
        }
    }

    public static void stopSound(boolean bm) {
        try {
            // bm true stops the effect player and false the music player; each call stops at most
            // one.
            if(!bm && bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer=null;
            } else if(bm && sfxPlayer != null) {
                sfxPlayer.stop();
                sfxPlayer=null;
            }
        } catch(Exception ex) {
        }
    }

    public static boolean isSoundReady() {
        byte pk;
        // Restarts the pending music track when music is on and nothing is playing, returning
        // whether it started; in all other cases it reports true.
        if(MainCanvas.musicOn
                && (pk=MainCanvas.pendingKey)!=-1 && !isBgmPlaying()) {
            playSound(pk);
            return isBgmPlaying();
        }
        return true;
    }

    private static boolean isBgmPlaying() {
        // STARTED is the MMAPI state of a player that is playing.
        return (bgmPlayer != null && bgmPlayer.getState() == Player.STARTED);
    }
}
