/*
 * Maps a pair of (runtime class of a ct argument, int key) to a fixed bf constant read from a
 * static field of another class, and returns null when the pair is not listed. The method a first
 * switches on the String hashCode of the argument's class name, then confirms the full name with
 * equals, then matches the key with an if chain or an inner switch. The table lives entirely in
 * code and no state is kept between calls, so the same pair always reads the same field.
 */
package com.google.android.libraries.navigation.internal.als;

import com.google.android.libraries.navigation.internal.akf.gd;
import com.google.android.libraries.navigation.internal.akf.hi;
import com.google.android.libraries.navigation.internal.akf.hs;

/**
 * Holds no fields; each call to a reads only the argument's class name and the key, so results
 * never depend on earlier calls.
 */
final class j extends ap {

  public j() {
    // Passes null to the ap constructor; this class adds no fields of its own, so an instance
    // carries nothing beyond what ap keeps.
    super(null);
  }

  // Picks a constant by the runtime class name of the context and a numeric key.
  @Override
  public final bf a(ct context, int key) {
    // The hash only narrows the search. String.hashCode is fixed by the Java spec, so each case
    // label must equal the hashCode of the class name tested under it, and adding a class means
    // computing that value for its exact name. Because getClass returns the runtime class, a
    // subclass of a listed class has a different name and ends in null. A null context throws
    // NullPointerException here.
    switch (context.getClass().getName().hashCode()) {
      case -963004217:
        // Distinct strings can share a hashCode, so the full name is compared before any key is
        // trusted; without this check an unrelated class whose name collides would receive another
        // class's constants.
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.afi.d")) {
          // Keys for one class are tested in turn and each hit returns at once; a key listed for
          // no class under this name, such as 525000022, drops to the break and ends in null.
          if (key == 525000021) {
            return com.google.android.libraries.navigation.internal.ano.e.f;
          }
          if (key == 525000027) {
            return com.google.android.libraries.navigation.internal.ans.c.d_2;
          }
        }
        // Every break leaves the outer switch and reaches the final return null, so a class that
        // matched its hash and name but not the key gets no result.
        break;
      case -962859106:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.ake.d")) {
          // An inner switch is used where a class has many keys; it behaves the same as the if
          // chains elsewhere. The keys here run from 299174093 to 525000010 but are sparse, so for
          // example 525000001 is not a case and yields null.
          switch (key) {
            case 299174093:
              return com.google.android.libraries.navigation.internal.afp.f.b;
            case 303205372:
              return com.google.android.libraries.navigation.internal.amx.b.d_2;
            case 361814206:
              return com.google.android.libraries.navigation.internal.afo.d.c;
            case 421707520:
              return com.google.android.libraries.navigation.internal.aju.d.e;
            case 436338559:
              return com.google.android.libraries.navigation.internal.alx.l.j;
            case 462018071:
              return com.google.android.libraries.navigation.internal.ajx.b.e;
            case 496503080:
              return com.google.android.libraries.navigation.internal.air.b.b;
            case 512761271:
              return com.google.android.libraries.navigation.internal.aiq.b.c;
            case 525000000:
              return com.google.android.libraries.navigation.internal.ajv.b.b;
            case 525000002:
              return com.google.android.libraries.navigation.internal.ami.d.d_2;
            case 525000003:
              return com.google.android.libraries.navigation.internal.ami.b.d_2;
            case 525000010:
              return com.google.android.libraries.navigation.internal.ajw.b.b;
          }
        }
        break;
      // amn.b's three keys return constants from two akj classes and from hi, so one class name
      // may draw its results from several packages.
      case -962790877:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.amn.b")) {
          if (key == 12145669) {
            return com.google.android.libraries.navigation.internal.akj.z.c;
          }
          if (key == 42398195) {
            return com.google.android.libraries.navigation.internal.akj.az.b_2;
          }
          if (key == 525006022) {
            return hi.b_2;
          }
        }
        break;
      // The hashes for ams.l and ams.p differ by 4, -962786062 versus -962786058, because the
      // names differ only in the last character, l (108) versus p (112), and String.hashCode adds
      // the last character with weight 1.
      case -962786062:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.ams.l")) {
          if (key == 293000) {
            return com.google.android.libraries.navigation.internal.ams.r.e;
          }
          if (key == 294000) {
            return com.google.android.libraries.navigation.internal.ams.j.e;
          }
          if (key == 27801516) {
            return com.google.android.libraries.navigation.internal.amt.f.g;
          }
        }
        break;
      // Name and key are tested in one condition because ams.p has a single key, 28599812; any
      // other key, or a different class with this hash, breaks to null.
      case -962786058:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.ams.p")
            && key == 28599812) {
          return com.google.android.libraries.navigation.internal.amt.b.d;
        }
        break;
      // aer.cm takes small keys, 67 to 363, unlike the large ones elsewhere; keys are compared as
      // plain ints, so only these exact values match.
      case 210985021:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.aer.cm")) {
          if (key == 67) {
            return com.google.android.libraries.navigation.internal.aew.bb.k;
          }
          if (key == 312) {
            return com.google.android.libraries.navigation.internal.aer.w.e;
          }
          if (key == 330) {
            return com.google.android.libraries.navigation.internal.aer.ci.b;
          }
          if (key == 355) {
            return com.google.android.libraries.navigation.internal.aer.cg.b;
          }
          if (key == 363) {
            return com.google.android.libraries.navigation.internal.aer.br.i;
          }
        }
        break;
      // Key 436262924 is also listed for akf.fl, where it returns bm.af; here under akf.ag it
      // returns bm.an, so a key only selects a constant together with the class name.
      case 216168587:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.ag")
            && key == 436262924) {
          return com.google.android.libraries.navigation.internal.akf.bm.an;
        }
        break;
      // akf.as and akf.au hash to 216168599 and 216168601, two apart, since s is 115 and u is 117
      // in the last position of otherwise equal names.
      case 216168599:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.as")) {
          // Several keys here, such as 30096869, 40154408, 51650189 and 53863091, also appear
          // under akf.fl, akf.gw or akf.lx with different bm fields, so moving a key from one
          // class block to another changes what it returns.
          switch (key) {
            case 30096869:
              return com.google.android.libraries.navigation.internal.akf.bm.g;
            case 32819068:
              return com.google.android.libraries.navigation.internal.akf.bm.b_2;
            case 40154408:
              return com.google.android.libraries.navigation.internal.akf.bm.f_2;
            case 42466818:
              return com.google.android.libraries.navigation.internal.akf.bm.c;
            case 51650189:
              return com.google.android.libraries.navigation.internal.akf.bm.i;
            case 52617685:
              return com.google.android.libraries.navigation.internal.akf.bm.d_2;
            case 53863091:
              return com.google.android.libraries.navigation.internal.akf.bm.a;
            case 69077470:
              return com.google.android.libraries.navigation.internal.akf.bm.e;
            case 116878127:
              return com.google.android.libraries.navigation.internal.akf.bm.h_2;
            case 168744373:
              // Key 168744373 returns gd.b; its neighbours 168744374 to 168744377 are listed under
              // akf.fl, akf.ev, akf.gw and akf.lx, each returning a different gd field.
              return gd.b;
            case 177034656:
              return com.google.android.libraries.navigation.internal.akf.bm.j_2;
            case 190163504:
              // The method returns bf, so every listed field must be a bf, whatever its class;
              // here two keys return fields of the mapcore model class be.
              return com.google.android.libraries.geo.mapcore.internal.model.be.c;
            case 198608631:
              return com.google.android.libraries.geo.mapcore.internal.model.be.d;
            case 216564156:
              return com.google.android.libraries.navigation.internal.akf.bm.k;
            case 343593479:
              return com.google.android.libraries.navigation.internal.akf.bm.l_2;
            case 343593480:
              return com.google.android.libraries.navigation.internal.akf.bm.m;
          }
        }
        break;
      // Key 25000001 is shared by akf.au, akf.dk, akf.gp, akf.gy, akf.jk and akf.hm, each
      // returning its own constant; for akf.au it is the only key that matches.
      case 216168601:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.au")
            && key == 25000001) {
          return com.google.android.libraries.navigation.internal.akf.bm.ar;
        }
        break;
      // akf.bl returns fields of ajm.a and akf.bp rather than bm; both keys are exact matches and
      // any other key yields null.
      case 216168623:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.bl")) {
          if (key == 309459711) {
            return com.google.android.libraries.navigation.internal.ajm.a.a;
          }
          if (key == 467593307) {
            return com.google.android.libraries.navigation.internal.akf.bp.a;
          }
        }
        break;
      // akf.dg and akf.dk are again last-character neighbours, g (103) and k (107), hence the
      // hashes 216168680 and 216168684.
      case 216168680:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.dg")
            && key == 516553663) {
          return com.google.android.libraries.navigation.internal.akf.bm.ap;
        }
        break;
      case 216168684:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.dk")
            && key == 25000001) {
          return com.google.android.libraries.navigation.internal.akf.bm.aq;
        }
        break;
      // For akf.dw, key 25000000 returns gd.m and 514511905 returns bm.ao; the order of the two
      // tests does not change the result, since they cannot both hold.
      case 216168696:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.dw")) {
          if (key == 25000000) {
            return gd.m;
          }
          if (key == 514511905) {
            return com.google.android.libraries.navigation.internal.akf.bm.ao;
          }
        }
        break;
      // akf.dy also uses key 25000000 but maps it to bm.au_2; the same key is listed under akf.dw,
      // akf.gp, akf.gr, akf.hm and akf.ho, each with a different result.
      case 216168698:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.dy")
            && key == 25000000) {
          return com.google.android.libraries.navigation.internal.akf.bm.au_2;
        }
        break;
      // akf.ev mixes a be field and a gd field; both keys are exact matches and anything else
      // yields null.
      case 216168726:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.ev")) {
          if (key == 152385273) {
            return com.google.android.libraries.geo.mapcore.internal.model.be.a;
          }
          if (key == 168744375) {
            return gd.e;
          }
        }
        break;
      case 216168730:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.ez")
            && key == 182849961) {
          return gd.d;
        }
        break;
      // akf.fl has the longest key list in the method. Its cases are sorted ascending, which makes
      // an accidental repeat easy to spot; Java rejects two equal case labels in one switch in any
      // case.
      case 216168747:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.fl")) {
          switch (key) {
            case 28517612:
              return com.google.android.libraries.navigation.internal.akf.bm.D;
            case 30096869:
              return com.google.android.libraries.navigation.internal.akf.bm.F;
            case 30511227:
              return com.google.android.libraries.navigation.internal.akf.bm.E;
            case 30929027:
              return com.google.android.libraries.navigation.internal.akf.bm.B;
            case 33356690:
              return com.google.android.libraries.navigation.internal.akf.bm.H;
            case 40154408:
              return com.google.android.libraries.navigation.internal.akf.bm.M;
            case 40251317:
              return com.google.android.libraries.navigation.internal.akf.bm.I;
            case 42466818:
              return com.google.android.libraries.navigation.internal.akf.bm.W;
            case 43229016:
              return com.google.android.libraries.navigation.internal.akf.bm.J;
            case 51650189:
              return com.google.android.libraries.navigation.internal.akf.bm.K;
            case 53863091:
              return com.google.android.libraries.navigation.internal.akf.bm.V;
            case 60681369:
              return com.google.android.libraries.navigation.internal.akf.bm.N;
            case 66786615:
              return com.google.android.libraries.navigation.internal.akf.bm.C;
            case 116878127:
              return com.google.android.libraries.navigation.internal.akf.bm.Z;
            case 135491995:
              return com.google.android.libraries.navigation.internal.akf.bm.O;
            case 137907910:
              return com.google.android.libraries.navigation.internal.akf.bm.Q;
            case 140063746:
              return com.google.android.libraries.navigation.internal.akf.bm.U;
            case 145321205:
              return com.google.android.libraries.navigation.internal.akf.bm.X;
            case 153782038:
              return com.google.android.libraries.geo.mapcore.internal.model.be.b;
            case 168744374:
              return gd.c;
            case 172661375:
              return com.google.android.libraries.navigation.internal.akf.bm.G;
            case 190976051:
              return com.google.android.libraries.navigation.internal.akf.bm.aa;
            case 212656839:
              return com.google.android.libraries.navigation.internal.akf.bm.ac;
            case 216564156:
              return com.google.android.libraries.navigation.internal.akf.bm.ad;
            case 252725312:
              return com.google.android.libraries.navigation.internal.akf.bm.Y;
            case 253079038:
              return com.google.android.libraries.navigation.internal.akf.bm.R;
            case 259960600:
              return com.google.android.libraries.navigation.internal.ajs.b.b;
            case 282806283:
              return com.google.android.libraries.navigation.internal.akf.bm.ab;
            case 346648032:
              return com.google.android.libraries.navigation.internal.akf.bm.S;
            case 375119803:
              return com.google.android.libraries.navigation.internal.akf.bm.P;
            case 379780825:
              return com.google.android.libraries.navigation.internal.akf.bm.ae;
            // Keys 399787940 to 399787947 map to akp.q.a through akp.q.g, but 399787942 is not
            // listed, so that key returns null for akf.fl.
            case 399787940:
              return com.google.android.libraries.navigation.internal.akp.q.a;
            case 399787941:
              return com.google.android.libraries.navigation.internal.akp.q.b;
            case 399787943:
              return com.google.android.libraries.navigation.internal.akp.q.c;
            case 399787944:
              return com.google.android.libraries.navigation.internal.akp.q.d;
            case 399787945:
              return com.google.android.libraries.navigation.internal.akp.q.e;
            case 399787946:
              return com.google.android.libraries.navigation.internal.akp.q.f;
            case 399787947:
              return com.google.android.libraries.navigation.internal.akp.q.g;
            case 436262924:
              return com.google.android.libraries.navigation.internal.akf.bm.af;
            case 448352827:
              return com.google.android.libraries.navigation.internal.akf.bm.T;
            case 525000000:
              return com.google.android.libraries.navigation.internal.akf.bm.L;
          }
        }
        break;
      // Worked trace: a context of runtime class akf.gp with key 25000001 has name hash 216168782,
      // passes equals, and the inner switch returns gd.j; with key 25000003 no case matches,
      // control leaves at the break and the method returns null.
      case 216168782:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.gp")) {
          switch (key) {
            case 25000000:
              return gd.i;
            case 25000001:
              return gd.j;
            case 25000002:
              return gd.k;
          }
        }
        break;
      // akf.gr accepts only 25000000 and returns ahl.a.b; akf.gy below returns the sibling ahl.a.a
      // for its key 25000002.
      case 216168784:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.gr")
            && key == 25000000) {
          return com.google.android.libraries.navigation.internal.ahl.a.b;
        }
        break;
      // akf.gw shares keys 28517612, 30096869, 51650189, 53863091, 116878127 and 216564156 with
      // akf.fl but maps each of them to a different bm field.
      case 216168789:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.gw")) {
          switch (key) {
            case 28517612:
              return com.google.android.libraries.navigation.internal.akf.bm.p_2;
            case 30096869:
              return com.google.android.libraries.navigation.internal.akf.bm.s_2;
            case 48343962:
              return com.google.android.libraries.navigation.internal.akf.bm.q;
            case 49095464:
              return com.google.android.libraries.navigation.internal.akf.bm.r_2;
            case 49156371:
              return com.google.android.libraries.navigation.internal.akf.bm.v_2;
            case 51650189:
              return com.google.android.libraries.navigation.internal.akf.bm.u;
            case 53863091:
              return com.google.android.libraries.navigation.internal.akf.bm.x_2;
            case 116878127:
              return com.google.android.libraries.navigation.internal.akf.bm.w_2;
            case 132080860:
              return com.google.android.libraries.navigation.internal.akf.bm.t_2;
            case 168744376:
              return gd.f;
            case 216564156:
              return com.google.android.libraries.navigation.internal.akf.bm.y;
            case 230980158:
              return gd.g;
            case 276118930:
              return com.google.android.libraries.geo.mapcore.internal.model.be.e;
            case 276601244:
              return com.google.android.libraries.geo.mapcore.internal.model.be.f;
            case 367504627:
              return com.google.android.libraries.navigation.internal.ajs.b.c;
            case 376862676:
              return com.google.android.libraries.navigation.internal.akf.bm.z_2;
            case 376862677:
              return com.google.android.libraries.navigation.internal.akf.bm.A;
            // 399787946 returns akp.q.h here, whereas under akf.fl the same key returns akp.q.f.
            case 399787946:
              return com.google.android.libraries.navigation.internal.akp.q.h;
            case 502655809:
              return gd.h;
            case 518695315:
              return com.google.android.libraries.geo.mapcore.internal.model.be.g;
          }
        }
        break;
      case 216168791:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.gy")) {
          if (key == 25000001) {
            return com.google.android.libraries.navigation.internal.akf.bm.as_2;
          }
          if (key == 25000002) {
            return com.google.android.libraries.navigation.internal.ahl.a.a;
          }
        }
        break;
      // akf.hm takes a run of consecutive keys from 25000000 upward, most mapped to hs fields and
      // a few to akm and aic classes.
      case 216168810:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.hm")) {
          switch (key) {
            case 25000000:
              return hs.b_2;
            case 25000001:
              return hs.c;
            case 25000002:
              return hs.d_2;
            case 25000003:
              return hs.e;
            case 25000004:
              return hs.f_2;
            case 25000005:
              return hs.g;
            case 25000006:
              return hs.h_2;
            case 25000007:
              return hs.i;
            case 25000008:
              return hs.j_2;
            case 25000009:
              return hs.k;
            case 25000010:
              return hs.l_2;
            case 25000011:
              return hs.m;
            case 25000012:
              return hs.n_2;
            case 25000013:
              return hs.o;
            case 25000014:
              return hs.p_2;
            case 25000015:
              return hs.q;
            case 25000016:
              return hs.r_2;
            case 25000017:
              return hs.s;
            case 25000018:
              return hs.v_2;
            case 25000019:
              return hs.w_2;
            case 25000020:
              return hs.x_2;
            case 25000021:
              return hs.y;
            case 25000022:
              return hs.z_2;
            case 25000023:
              return hs.A;
            case 25000024:
              return hs.B;
            case 25000025:
              return hs.C;
            case 25000026:
              return hs.D;
            case 25000027:
              return hs.E;
            case 25000028:
              return hs.F;
            case 25000029:
              return hs.G;
            case 25000030:
              return hs.H;
            case 25000031:
              return hs.I;
            case 25000032:
              return hs.J;
            case 25000033:
              return hs.K;
            case 25000034:
              return hs.L;
            // The run skips 25000035 to 25000038, so those keys return null; after the gap the
            // mapping resumes with hs.t_2, out of the letter order used above.
            case 25000039:
              return hs.t_2;
            case 25000040:
              return hs.M;
            case 25000041:
              return hs.N;
            case 25000042:
              return hs.O;
            case 25000043:
              return hs.P;
            case 25000044:
              return com.google.android.libraries.navigation.internal.akm.e.a;
            case 25000045:
              return hs.Q;
            case 25000046:
              return hs.R;
            case 25000047:
              return hs.S;
            case 25000048:
              return com.google.android.libraries.navigation.internal.akm.k.a;
            case 25000049:
              return hs.u;
            case 25000050:
              return hs.T;
            case 25000051:
              return com.google.android.libraries.navigation.internal.akm.h.a;
            case 25000052:
              return hs.U;
            case 25000053:
              return hs.V;
            case 25000054:
              return hs.W;
            case 25000055:
              return hs.X;
            case 25000056:
              return hs.Y;
            case 25000057:
              return hs.Z;
            // 25000058 and 25000059 are likewise absent and return null for akf.hm.
            case 25000060:
              return hs.aa;
            case 25000061:
              return com.google.android.libraries.navigation.internal.aic.c.a;
            case 25000062:
              return hs.ab;
            case 25000063:
              return hs.ac;
            case 25000064:
              return hs.ad;
            case 25000065:
              return hs.ae;
            case 25000066:
              return hs.af;
            case 25000067:
              return hs.ag_2;
          }
        }
        break;
      // akf.ho accepts only 25000000 and returns gd.n.
      case 216168812:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.ho")
            && key == 25000000) {
          return gd.n;
        }
        break;
      // akf.im keys 491381901 and 491381902 are adjacent and map to bm.n and bm.o, while 493613012
      // returns gd.a.
      case 216168841:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.im")) {
          if (key == 491381901) {
            return com.google.android.libraries.navigation.internal.akf.bm.n;
          }
          if (key == 491381902) {
            return com.google.android.libraries.navigation.internal.akf.bm.o;
          }
          if (key == 493613012) {
            return gd.a;
          }
        }
        break;
      case 216168870:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.jk")
            && key == 25000001) {
          return com.google.android.libraries.navigation.internal.akf.bm.at;
        }
        break;
      // akf.lx reuses keys 53863091, 116878127 and 216564156 from akf.as, akf.fl and akf.gw, again
      // with its own bm fields.
      case 216168945:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akf.lx")) {
          switch (key) {
            case 36512758:
              return com.google.android.libraries.navigation.internal.akf.bm.ah;
            case 53863091:
              return com.google.android.libraries.navigation.internal.akf.bm.ag_2;
            case 85448653:
              return com.google.android.libraries.navigation.internal.akf.bm.ai;
            case 116878127:
              return com.google.android.libraries.navigation.internal.akf.bm.aj;
            case 168744377:
              return gd.l;
            case 216564156:
              return com.google.android.libraries.navigation.internal.akf.bm.ak;
            case 474430528:
              return com.google.android.libraries.navigation.internal.akf.bm.al;
            case 474430529:
              return com.google.android.libraries.navigation.internal.akf.bm.am;
          }
        }
        break;
      // akp.cu accepts only key 10000 and returns akm.ah.c; as with the other single-key entries,
      // name and key are joined in one condition.
      case 216466573:
        if (context
            .getClass()
            .getName()
            .equals("com.google.android.libraries.navigation.internal.akp.cu")
            && key == 10000) {
          return com.google.android.libraries.navigation.internal.akm.ah.c;
        }
        break;
    }
    // Reached for an unlisted hash, a colliding name that fails equals, or a listed class with an
    // unlisted key; callers get null rather than an exception and must test for it.
    return null;
  }
}
