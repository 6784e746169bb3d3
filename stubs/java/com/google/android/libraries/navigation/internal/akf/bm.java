// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.akf;

import com.google.android.libraries.navigation.internal.als.bf;

public class bm { public static bf A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, a, aa, ab, ac, ad, ae, af, ag_2, ah, ai, aj, ak, al, am, an, ao, ap, aq, ar, as_2, at, au_2, b_2, c, d_2, e, f_2, g, h_2, i, j_2, k, l_2, m, n, o, p_2, q, r_2, s_2, t_2, u, v_2, w_2, x_2, y, z_2; }
